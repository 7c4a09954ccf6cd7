/*
 * Parcelable holder for one picked recipient. Its type, id and row JSON are written and read back
 * in the same order, so CREATOR can rebuild it on the other side of an Intent.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chosen recipient of the member picker: a user (type 0) or a group (type 1), with its id and
 * the row JSON it was picked from.
 */
public class SuperMemberEntity implements Parcelable {

    private int memberType;
    private String memberId;
    private String memberJson;

    public SuperMemberEntity() {
    }

    /**
     * The order must match writeToParcel: the int type first, then the id, then the JSON string.
     */
    protected SuperMemberEntity(Parcel in) {
        memberType = in.readInt();
        memberId = in.readString();
        memberJson = in.readString();
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberJson() {
        return memberJson;
    }

    public void setMemberJson(String memberJson) {
        this.memberJson = memberJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(memberType);
        dest.writeString(memberId);
        dest.writeString(memberJson);
    }

    /**
     * Parcelable requires a static field with this name; newArray only makes an empty array of the
     * given size.
     */
    public static final Creator<SuperMemberEntity> CREATOR = new Creator<SuperMemberEntity>() {
        @Override
        public SuperMemberEntity createFromParcel(Parcel in) {
            return new SuperMemberEntity(in);
        }

        @Override
        public SuperMemberEntity[] newArray(int size) {
            return new SuperMemberEntity[size];
        }
    };
}
