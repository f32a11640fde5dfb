// Stand-in for the Facebook SDK's callback manager (a sign-in service, not had here). Only the members
// FacebookConnectionAdapter calls. The stand-in sign-in has no screen and so no activity result to
// hand on: onActivityResult answers false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
