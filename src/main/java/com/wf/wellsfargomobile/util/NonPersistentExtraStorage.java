package com.wf.wellsfargomobile.util;

import java.util.HashMap;

public class NonPersistentExtraStorage {
		// In-memory only; contents are lost when the process ends
		private static HashMap storage = new HashMap();
		
		
		public static Object getExtras(String key){
			return storage.get(key);
		}
		
		
		public static void putExtras(String key, Object obj){
			storage.put(key, obj);
		}
		
}
