/*
 * Holds a message object and a login flag, with no behavior.
 */
package com.alnemex.newstarway.manager;

import com.alnemex.newstarway.constants.MyMsg;

public class LoginManager {
	private MyMsg myMsg = null;
	private boolean isLogin;
}
