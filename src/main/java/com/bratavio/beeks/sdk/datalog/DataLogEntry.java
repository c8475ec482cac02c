package com.bratavio.beeks.sdk.datalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DataLogEntry implements Parcelable{
	private int     interval;  // Time between data points
	private int 	extra;
	private long    timeOffset;//Delta time to add in seconds
	private long	timestamp; // Timestamp of first entry
	private Date    date;      // Date corresponding to the timestamp
	private byte    type;      // Data service type
	private byte    itemSize;  // Size of each data set
	private List<Float> values;    // Extracted values based on the service type and size

	public DataLogEntry() {
	}


	/**
	 * Read the header of a log entry from the input buffer
	 * 
	 * @param data Buffer from which to read the data
	 * @param hdrLen Offset of the entry within the block (unused)
	 * @param timeOffsetParam time to add in seconds
	 */
	public DataLogEntry(ByteBuffer data, short hdrLen, long timeOffsetParam)
	{
		values = new ArrayList<Float>();
		timeOffset = timeOffsetParam;
		// Collect the timestamp
		timestamp =  data.getInt();

		// Next read in a 24 bit int with the interval
		byte thirdRecord[] = new byte[3];
		data.get(thirdRecord);
		interval = (thirdRecord[0] & 0x0F)<<16 | (thirdRecord[1] & 0xFF) << 8 | (thirdRecord[2]& 0xFF);

		// And 4 bits of extra data stored along with interval
		interval &= 0xFFFFFF;		


		// Next collect the type of data that is present in the record entry
		type  = data.get();

		// Get size of each entry
		itemSize = data.get();
		Date tmpDate = Calendar.getInstance().getTime();
		// Apply the time offset to the timestamp
		tmpDate.setTime((timestamp + timeOffset) * 1000);

		date = tmpDate;
		Log.e("DataLogEntry","timestamp:"+timestamp+" interval:"+interval+" type:"+type+" itemSize:"+itemSize+" timeoffset:"+timeOffset);
	}


	/**
	 * Read a sample from the buffer
	 * @param data Bytebuffer containing the data
	 * @return true if a sample was decoded, false if all its bytes were 0xff
	 */
	public boolean readValues(ByteBuffer data)
	{
		boolean readSuccess = false;
		// Read in a proper number of bytes for this sample
		byte temp[] = new byte[itemSize];

		// Read in the whole sample
		data.get(temp);

		int i;
		// Check whether every byte of the sample is 0xff
		for (i=0; i< itemSize; i++) {
			if (temp[i] != (byte)0xff){
				break;
			}
		}

		// Signal no data if all values are 0xff
		if ((byte)i == itemSize) {
			return false;
		}

		// If the code makes it this far all of the expected data was read
		// into temp
		readSuccess = true;
		// Try and decode the value
		decodeValue(temp);
		return readSuccess;
	}

	/**
	 * Add a decoded value to the data for this object
	 * @param bs containing the data to parse out
	 */
	public void decodeValue(byte bs[])
	{
		ByteBuffer bb = ByteBuffer.wrap(bs);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		float value = 0.0f;

		switch (type) {
		case 0x00:
			value = (((float)bb.getShort())*0.0625f);
			break;
		default:
			break;
		}

		if (value < 60 && value > 0)
		getValues().add(value);
	}

	public int getInterval()
	{
		return interval;
	}

	public long getTimestamp(){
		return timestamp;
	}

	public byte getItemSize()
	{
		return itemSize;
	}

	public List<Float> getValues()
	{
		return values;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(interval);
		dest.writeInt(extra);
		dest.writeLong(timeOffset);
		dest.writeLong(timestamp);
		dest.writeLong(date != null ? date.getTime() : -1);
		dest.writeByte(type);
		dest.writeByte(itemSize);
		dest.writeList(values);
	}

	protected DataLogEntry(Parcel in) {
		interval = in.readInt();
		extra = in.readInt();
		timeOffset = in.readLong();
		timestamp = in.readLong();
		long tmpDate = in.readLong();
		date = tmpDate == -1 ? null : new Date(tmpDate);
		type = in.readByte();
		itemSize = in.readByte();
		values = new ArrayList<>();
		in.readList(this.values, List.class.getClassLoader());
	}

	public static final Creator<DataLogEntry> CREATOR = new Creator<DataLogEntry>() {
		@Override
		public DataLogEntry createFromParcel(Parcel source) {
			return new DataLogEntry(source);
		}

		@Override
		public DataLogEntry[] newArray(int size) {
			return new DataLogEntry[size];
		}
	};
}
