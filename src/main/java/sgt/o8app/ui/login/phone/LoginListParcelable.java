/*
 * Carries one account's type, phone number, user name, avatar URL and session token between
 * activities as a Parcelable. PhoneVerifyActivity builds instances from AccountInfo entries and
 * puts them in an intent list, and CREATOR rebuilds them in the receiving activity through the
 * Parcel constructor.
 */
package sgt.o8app.ui.login.phone;

import android.os.Parcel;
import android.os.Parcelable;

import data.AccountLoginResponse;

/*
    LoginListParcelable
    儲存要傳遞的Parcelable物件給PhoneLoginLobbyActivity
 */

public class LoginListParcelable implements Parcelable {

    public int accountType;
    public String phoneNumber;
    public String userName;
    public String avatarUrl;
    public String sessionToken;

    /**
     * Copies the five fields from one server account entry; it is protected, so it is reachable
     * from this package, where PhoneVerifyActivity calls it.
     */
    protected LoginListParcelable(AccountLoginResponse.AccountInfo accountInfo) {
        accountType = accountInfo.accountType;
        phoneNumber = accountInfo.phoneNumber;
        userName = accountInfo.userName;
        avatarUrl = accountInfo.avatarUrl;
        sessionToken = accountInfo.sessionToken;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them (the int first, then four
     * strings); changing one order without the other scrambles the values.
     */
    public LoginListParcelable(Parcel in) {
        accountType = in.readInt();
        phoneNumber = in.readString();
        userName = in.readString();
        avatarUrl = in.readString();
        sessionToken = in.readString();
    }

    public static final Creator<LoginListParcelable> CREATOR = new Creator<LoginListParcelable>() {
        @Override
        public LoginListParcelable createFromParcel(Parcel in) {
            return new LoginListParcelable(in);
        }

        @Override
        public LoginListParcelable[] newArray(int size) {
            return new LoginListParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accountType);
        dest.writeString(phoneNumber);
        dest.writeString(userName);
        dest.writeString(avatarUrl);
        dest.writeString(sessionToken);
    }

}
