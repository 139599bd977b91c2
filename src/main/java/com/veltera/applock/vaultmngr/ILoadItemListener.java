/*
 * Callback that receives loaded vault items or albums; onLoad may throw any exception.
 */
package com.veltera.applock.vaultmngr;

import com.veltera.applock.model.AlbumItem;
import com.veltera.applock.model.VaultItem;

import java.util.List;

public interface ILoadItemListener {
	void onLoad(List<VaultItem> list) throws Exception;

	void onLoadAlbum(List<AlbumItem> list);
}
