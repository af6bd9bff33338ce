package com.melvivan.aniost.db;

/** One entry of a special list: link linkId shown in special list type. */
public class SpecialItem {
	public int id, linkId, ld, type, rank;
}
