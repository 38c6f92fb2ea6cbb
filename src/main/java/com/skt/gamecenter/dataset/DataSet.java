package com.skt.gamecenter.dataset;

import java.util.HashMap;

/**
 * The values of one answer element: child element name to its text.
 */
public class DataSet extends HashMap<String, String>
{
}
