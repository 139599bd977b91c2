package com.veltera.applock.widget.pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.veltera.applock.widget.pattern.BaseLockPatternView.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {

    @Test
    public void answersNullUntilSetAndKeepsPinAndPatternForANewReader() {
        Context writer = RuntimeEnvironment.getApplication();
        assertNull(LockSettings.LockSecurity.getPin(writer));
        assertNull(LockSettings.LockSecurity.getPattern(writer));

        LockSettings.LockSecurity.setPin(writer, "0472");
        LockSettings.LockSecurity.setPattern(writer, "stored".toCharArray());

        Activity reader = Robolectric.buildActivity(Activity.class).get();
        assertEquals("0472", LockSettings.LockSecurity.getPin(reader));
        assertArrayEquals("stored".toCharArray(), LockSettings.LockSecurity.getPattern(reader));
    }

    @Test
    public void aPatternStoredAsSetPatternLockFragmentStoresItMatchesOnlyItself() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Cell> drawn = Arrays.asList(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 2), Cell.of(2, 1));
        // SetPatternLockFragment: the encrypter made by name, the encrypted pattern stored.
        IEncrypter setter = (IEncrypter) Class.forName(LPEncrypter.class.getName(), false,
                context.getClassLoader()).newInstance();
        LockSettings.LockSecurity.setPattern(context, setter.encrypt(context, drawn));

        // PatternLockFragment: a new encrypter decrypts the stored pattern and compares lists.
        IEncrypter checker = new LPEncrypter();
        List<Cell> stored = checker.decrypt(context, LockSettings.LockSecurity.getPattern(context));
        assertTrue(Arrays.asList(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 2), Cell.of(2, 1)).equals(stored));
        assertFalse(Arrays.asList(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 2), Cell.of(1, 2)).equals(stored));
    }
}
