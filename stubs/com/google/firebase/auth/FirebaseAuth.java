// Stand-in for the Firebase client (com.google.firebase.auth) and its sign-in service: only the
// members this app calls. Accounts live in memory for the life of the process.
package com.google.firebase.auth;

import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** e-mail to {password, uid} */
    private final Map<String, String[]> accounts = new HashMap<>();
    private String uid;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in account's id, null when signed out. */
    @Nullable
    public String getUid() {
        return uid;
    }

    public void signOut() {
        uid = null;
    }

    /** Creates the account and signs it in; fails for an e-mail already registered. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        String newUid = UUID.randomUUID().toString().replace("-", "");
        accounts.put(email, new String[] {password, newUid});
        uid = newUid;
        return Tasks.forResult(new AuthResult());
    }

    /** Fails for an unknown e-mail or a wrong password. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String[] account = accounts.get(email);
        if (account == null) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        if (!account[0].equals(password)) {
            return Tasks.forException(new Exception("The password is invalid."));
        }
        uid = account[1];
        return Tasks.forResult(new AuthResult());
    }
}
