package com.midavel.android.app_config;

import java.util.HashMap;

/**
 * Config values stored under keys, filled by DictionaryKeyBinding.
 */
public class Dictionary extends HashMap<String, Object> {
}
