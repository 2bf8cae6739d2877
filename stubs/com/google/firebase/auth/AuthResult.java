// Stand-in for the Firebase client (com.google.firebase.auth): the result of a sign-in.
package com.google.firebase.auth;

public class AuthResult {
}
