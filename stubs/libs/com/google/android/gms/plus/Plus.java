// Stand-in for com.google.android.gms.plus.Plus (Google+ sign-in, which is not rebuilt): API, the
// two scopes, AccountApi and PeopleApi.
//
// The person and the account are those of the device account that the GoogleApiClient stand-in
// signed in with (the first "com.google" account in AccountManager). The person is read from
// that account's AccountManager user data:
//   "id"          the person id; without it, a number derived from the account name
//   "displayName" the name; without it, the account name up to its "@"
//   "imageUrl"    the photo URL (may be absent: getImage().getUrl() is then null)
//   "birthday"    passed on as it is (may be absent)
//   "gender"      "0" male, "1" female, "2" other; without it -1
// getAccountName is the account's name (the e-mail address). Both need a connected client:
// getCurrentPerson answers null and getAccountName throws IllegalStateException otherwise.
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("plus.profile");

    public static final Account AccountApi = new Account() {
        @Override
        public void clearDefaultAccount(GoogleApiClient googleApiClient) {
            googleApiClient.clearSignedInAccount();
        }

        @Override
        public String getAccountName(GoogleApiClient googleApiClient) {
            if (!googleApiClient.isConnected())
                throw new IllegalStateException("GoogleApiClient is not connected");
            android.accounts.Account account = googleApiClient.getSignedInAccount();
            return account == null ? null : account.name;
        }
    };

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            android.accounts.Account account = googleApiClient.getSignedInAccount();
            if (!googleApiClient.isConnected() || account == null)
                return null;
            return new DevicePerson(AccountManager.get(googleApiClient.getContext()), account);
        }
    };

    private Plus() {
    }

    private static final class DevicePerson implements Person {

        private final String mId;
        private final String mDisplayName;
        private final String mImageUrl;
        private final String mBirthday;
        private final int mGender;

        DevicePerson(AccountManager accountManager, android.accounts.Account account) {
            String id = accountManager.getUserData(account, "id");
            mId = id != null ? id : idFromName(account.name);
            String displayName = accountManager.getUserData(account, "displayName");
            mDisplayName = displayName != null ? displayName
                    : account.name.contains("@") ? account.name.substring(0, account.name.indexOf('@')) : account.name;
            mImageUrl = accountManager.getUserData(account, "imageUrl");
            mBirthday = accountManager.getUserData(account, "birthday");
            String gender = accountManager.getUserData(account, "gender");
            mGender = gender != null ? Integer.parseInt(gender) : -1;
        }

        // The first 8 bytes of the SHA-256 of the account name, as an unsigned decimal number.
        private static String idFromName(String name) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
                return new BigInteger(1, Arrays.copyOf(digest, 8)).toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getDisplayName() {
            return mDisplayName;
        }

        @Override
        public Image getImage() {
            return new Image() {
                @Override
                public String getUrl() {
                    return mImageUrl;
                }
            };
        }

        @Override
        public String getBirthday() {
            return mBirthday;
        }

        @Override
        public int getGender() {
            return mGender;
        }
    }
}
