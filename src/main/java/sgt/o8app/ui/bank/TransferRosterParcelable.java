/*
 * Carries one transfer roster entry between activities inside a Parcel. writeToParcel and the
 * private Parcel constructor handle the five fields in the same order: nickname, memberId,
 * avatarUrl, checked, relationType. Any new field must be added at the same position in both
 * places.
 */
package sgt.o8app.ui.bank;

import android.os.Parcel;
import android.os.Parcelable;

import model.TransferRosterData;

/**
 * Parcelable for TransferRosterData.RosterItem.
 *
 */
public class TransferRosterParcelable implements Parcelable {
    public String nickname = null;
    /**
     * Defaults such as -1 and null stay only when the no-argument constructor is used.
     */
    public int memberId = -1;
    public String avatarUrl = null;
    public boolean checked = false;
    public String relationType = null;
    

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(nickname);
        parcel.writeInt(memberId);
        parcel.writeString(avatarUrl);
        // Stored as an int, 1 for true and 0 for false; on reading, any nonzero value becomes
        // true.
        parcel.writeInt(checked ? 1 : 0);
        parcel.writeString(relationType);
    }
    
    public TransferRosterParcelable() {
    	// Does nothing
    }
    
    public TransferRosterParcelable(TransferRosterData.RosterItem item) {
        nickname = item.nickname;
        memberId = item.memberId;
        avatarUrl = item.avatarUrl;
        checked = item.checked;
        relationType = item.relationType;
    }
    
    private TransferRosterParcelable(Parcel parcel) {
        nickname = parcel.readString();
        memberId = parcel.readInt();
        avatarUrl = parcel.readString();
        checked = (parcel.readInt() != 0);
        relationType = parcel.readString();
    }

    /**
     * The platform uses this static CREATOR field to rebuild instances, for example in
     * getParcelableArrayListExtra.
     */
    final public static Parcelable.Creator<TransferRosterParcelable> CREATOR = new Parcelable.Creator<TransferRosterParcelable>() {
        @Override
        public TransferRosterParcelable createFromParcel(Parcel parcel) {
            return new TransferRosterParcelable(parcel);
        }

        @Override
        public TransferRosterParcelable[] newArray(int size) {
            return new TransferRosterParcelable[size];
        }
    };
}
