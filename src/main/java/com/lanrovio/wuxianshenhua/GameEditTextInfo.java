/*
 * Parcelable record of one editable native window: its name, hint text, maximum length, masked
 * flag and soft input type, written and read as two strings followed by three ints.
 */
package com.lanrovio.wuxianshenhua;

import android.os.Parcel;
import android.os.Parcelable;

public class GameEditTextInfo implements Parcelable{
	public String wndName;
	public String TextHint;
	/**
	 * The no-argument constructor leaves these defaults and both strings null.
	 */
	public int MaxTextLength = -1;
	public int TextMasked = 0;
	public int SoftInputType = 1;
	
	public GameEditTextInfo(){
		
	}
	
	public GameEditTextInfo(String wndname, String hintText, int length, int masked, int type)
	{
		wndName = wndname;
		TextHint = hintText;
		MaxTextLength = length;
		TextMasked = masked;
		SoftInputType = type;
	}
	
	public static final Parcelable.Creator<GameEditTextInfo> CREATOR = new Creator<GameEditTextInfo>() {

        @Override
        public GameEditTextInfo createFromParcel(Parcel source) {
            // 必须按 writeToParcel 写入的顺序读取数据，不然会出现获取数据出错
            GameEditTextInfo info = new GameEditTextInfo();
            info.wndName = source.readString();
            info.TextHint = source.readString();
            info.MaxTextLength = source.readInt();
            info.TextMasked = source.readInt();
            info.SoftInputType = source.readInt();
            return info;
        }

        @Override
        public GameEditTextInfo[] newArray(int size) {
            return new GameEditTextInfo[size];
        }
    };
	
	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adding a field means writing it here and reading it at the same position in
		// createFromParcel, since Parcel values carry no names.
		dest.writeString(wndName);
		dest.writeString(TextHint);
		dest.writeInt(MaxTextLength);
		dest.writeInt(TextMasked);
		dest.writeInt(SoftInputType);
	}
}
