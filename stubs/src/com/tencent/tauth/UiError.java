// Stand-in for the Tencent QQ Connect SDK's UiError: a failed login.
package com.tencent.tauth;

public class UiError {
}
