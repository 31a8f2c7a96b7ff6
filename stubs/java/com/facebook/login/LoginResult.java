// Stand-in for the Facebook SDK's LoginResult (sign-in service that can't be reached here).
package com.facebook.login;

public class LoginResult {
}
