package com.tallezo.velrenor.pm;

/**
 * Constants of the persistence model.
 */
public final class Constants {

	private Constants() {
	}

	/**
	 * Who may see a question or group. The stored id grows with the privacy: a group is exported
	 * under a maximum privacy when its id is at most the maximum's.
	 */
	public enum PRIVACY_LEVEL {
		PUBLIC(1), LINKED_SERVERS(2), INSTANCE(3), PRIVATE(10);

		private final int id;

		private PRIVACY_LEVEL(int id) {
			this.id = id;
		}

		public int id() {
			return id;
		}

		/**
		 * Returns the level stored under the id, or null for an unknown id.
		 */
		public static PRIVACY_LEVEL getLevelById(int id) {
			for (PRIVACY_LEVEL level : values()) {
				if (level.id == id) {
					return level;
				}
			}
			return null;
		}
	}
}
