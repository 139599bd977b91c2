/*
 * Names the selectable languages with SystemDefault first; the constants carry no locale codes,
 * only name and ordinal.
 */
package com.veltera.applock.common;

public enum EnumLanguages {
	SystemDefault,
	Arabic,                                                                      
	Bulgarian,
	Catalan,
	ChineseSimplified,
	ChineseTraditional,
	Czech,
	Danish,
	Dutch,
	English,
	Estonian,
	Persian,
	Finnish,
	French,
	German,
	Greek,
	HaitianCreole,
	Hindi,
	Hungarian,
	Indonesian,
	Italian,
	Japanese,
	Korean,
	Latvian,
	Lithuanian,
	Malay,
	Norwegian,
	Polish,
	Portuguese,
	Romanian,
	Russian,
	Slovak,
	Slovenian,
	Spanish,
	Swedish,
	Thai,
	Turkish,
	Ukrainian,
	Urdu,
	Vietnamese;
}
