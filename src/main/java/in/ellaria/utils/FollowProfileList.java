/*
 * Carries a list of FollowProfile objects across an Android Parcel. writeToParcel writes the count
 * and then five strings per profile; CREATOR rebuilds the list through readFromParcel, which must
 * read the fields in the same order.
 */
package in.ellaria.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FollowProfileList extends ArrayList<FollowProfile> implements Parcelable{

	private static final long serialVersionUID = 1L;
 
	/**
	 * Copies the given list's elements into this one, keeping their order.
	 */
	public FollowProfileList(ArrayList<FollowProfile> FollowProfileList) {
		for(int i=0;i<FollowProfileList.size();i++){
			this.add(FollowProfileList.get(i));
		}
		Utils.Log("F_P_L","finished building Parcelable");
	}
	
	public FollowProfileList(Parcel p) {

		this.readFromParcel(p);
	}

	/**
	 * Clears the list first, then reads the count and, for each profile, five strings in the order
	 * writeToParcel wrote them.
	 */
	private void readFromParcel(Parcel p) {
		    this.clear();
		    int size = p.readInt();
		    for (int i = 0; i < size; i++) {
		    	FollowProfile p2 = new FollowProfile();
		    	p2.setUserId(p.readString());
		    	p2.setUsername(p.readString());
		    	p2.setName(p.readString());
		    	p2.setLine(p.readString());
		    	p2.setPhotoUrl(p.readString());
		        this.add(p2);
		        System.gc();
		      }
		    Utils.Log("F_P_L","finished loading Parcelable");
	}
	
	public static final Parcelable.Creator<FollowProfileList> CREATOR =
            new Parcelable.Creator<FollowProfileList>() {
        public FollowProfileList createFromParcel(Parcel in) {
        	Utils.Log("F_P_L","Parcelable.Creator allocating FollowProfileList");
            return new FollowProfileList(in);  
        }
        
		public FollowProfileList[] newArray(int size) {
			return null;
		}
    };
    
  
	public FollowProfileList() {}

	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Writes the size, then each profile's userId, username, name, line and photoUrl; changing
	 * this order requires the same change in readFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int size = this.size();
		
		dest.writeInt(size);
		for (int i = 0; i < size; i++) {
			FollowProfile p = this.get(i);
			dest.writeString(p.getUserId());
			dest.writeString(p.getUsername());
			dest.writeString(p.getName());
			dest.writeString(p.getLine());
			dest.writeString(p.getPhotoUrl());   
		}		
	}
}
