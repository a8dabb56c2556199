// Stand-in for Firebase's com.google.firebase.auth.FirebaseAuth: a plain sign-in kept in memory. A Google
// credential signs in the account whose e-mail is its id token (see the GoogleSignInAccount stand-in).
// Auth state listeners are called on the main looper when added and after each sign-in and sign-out,
// before the sign-in task's listeners, as the real one does.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static FirebaseAuth sInstance;
    private final List<AuthStateListener> mListeners = new ArrayList<AuthStateListener>();
    private FirebaseUser mUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) sInstance = new FirebaseAuth();
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.mIdToken == null || credential.mIdToken.length() == 0) {
            return new Task<AuthResult>(new IllegalArgumentException("The credential holds no account"));
        }
        mUser = new FirebaseUser(credential.mIdToken);
        notifyListeners();
        return new Task<AuthResult>(null);
    }

    public void signOut() {
        mUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        mListeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : new ArrayList<AuthStateListener>(mListeners)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
