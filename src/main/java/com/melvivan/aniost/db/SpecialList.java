package com.melvivan.aniost.db;

import java.util.ArrayList;

/** The special entries of the list. */
public class SpecialList extends ArrayList<SpecialItem> {
}
