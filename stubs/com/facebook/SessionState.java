// Stand-in for the Facebook SDK (com.facebook): the state of a session.
package com.facebook;

public enum SessionState {
	OPENED_TOKEN_UPDATED
}
