/*
 * Flag holder: enabled starts false, and the class offers only its getter.
 */
package app.model;

import java.sql.Date;

public class BookFlag implements AdapterCallback {

	private boolean enabled = false;

	private String note = "";

	private Date expiresAt = null;

	public boolean isEnabled() {
		return enabled;
	}
}
