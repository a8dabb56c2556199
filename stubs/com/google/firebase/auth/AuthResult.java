// Stand-in for Firebase's com.google.firebase.auth.AuthResult: the result of a sign-in; the app reads nothing
// from it.
package com.google.firebase.auth;

public class AuthResult {
}
