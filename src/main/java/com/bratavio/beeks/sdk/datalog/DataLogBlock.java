package com.bratavio.beeks.sdk.datalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class DataLogBlock implements Parcelable{
	private int     	sequence = 0;  // Sequence number stored in the log's record
	private long 	baseTime;  // Derived basetime or read from record if available
	private List<DataLogEntry> entries = new ArrayList<DataLogEntry>();

	protected DataLogBlock(Parcel in) {
		sequence = in.readInt();
		baseTime = in.readLong();
		entries = in.createTypedArrayList(DataLogEntry.CREATOR);
	}

	/**
	 * Parse a data log block from its raw bytes
	 */
	public DataLogBlock(byte[] data, int prevSeqNumber, long recTime)
	{
		// Parse each of the buffers
		ByteBuffer bb;
		
		bb= ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		sequence = bb.getInt();

		// A base time of $ffffffff means it is derived
		// from the record timestamp		
		int temp = (int)(bb.getInt());
		
		// Extract the number of subrecords
		int itemCount = bb.get() & 0xFF;
		Log.e("ItemCount","Item Count: "+itemCount);

		if (temp == -1) {
			if ( prevSeqNumber == sequence) {
				baseTime = recTime;
			}
		} else {
			baseTime = temp;
		}
		
		// Initialize data for each item entry
		short subRecordOffset[] = new short[itemCount];
		long nextTimestamp[] = new long[itemCount];
		DataLogEntry itemEntries[] = new DataLogEntry[itemCount];

		// Read in each of the subrecord entries
		for (int i=0; i<itemCount; i++){
			subRecordOffset[i] = (short) bb.getShort();

			if (subRecordOffset[i] == -1) {
				// Skip this one since it says it's not present
			} else {
				// Procedure to read remaining data
				subRecordOffset[i] = (short) (subRecordOffset[i] - 4);
				
				DataLogEntry entry = new DataLogEntry(bb, subRecordOffset[i], baseTime);
				entries.add(entry);
				itemEntries[i] = entry;

				// Set the timestamp for the entry just built so we can time align
				// all of the entries
				nextTimestamp[i] = entry.getTimestamp();

			}
		}
		
		// Offset of the next unread byte in the block, starting after the header block
		int readPos = 4+4+1+2*itemCount;

		// Variable for the minimum timestamp present in the data
		long minTime;		

		int nextEntry;

		// Next read the data while the block has bytes left
		while (readPos < data.length) {
			// Assume that minTime cannot be this large
			minTime = 0x7fffffff;
			// Identify the next set of data to read
			nextEntry = -1;

			for (int i=0; i<itemCount; i++){
				if (itemEntries[i] != null && nextTimestamp[i] < minTime) {
					nextEntry = i;
					minTime = nextTimestamp[i];
				} else {
					// Not less, no need to change anything
				}
			}

			// Nothing found, exit out and eventually return what we have
			// been able to identify in the block
			if (nextEntry < 0) {
				break;
			}

			if (subRecordOffset[nextEntry] == readPos) {
				// Skip past the header of this entry
				readPos += 9;
			}

			DataLogEntry nextItem = itemEntries[nextEntry];

			if (nextItem.getItemSize() > 0 && readPos+nextItem.getItemSize() <= data.length) {
				// Read the next data and stop if there was a read error
				if (!nextItem.readValues(bb)){
					break;
				}

			} else {
				// Not enough data in this block to go on
				break;
			}
			readPos += nextItem.getItemSize();
			// Change the time of the next group to be one interval after this one
			nextTimestamp[nextEntry]+= nextItem.getInterval();
		}

		// Check which entries have data in them
		int entriesRead = 0;
		for (DataLogEntry readEntry : entries){
			if (!readEntry.getValues().isEmpty()){
				entriesRead++;
			} 
		}

		// Finally, don't report entries for empty data sets
		if (entriesRead != 0) {
			List<DataLogEntry> tempEntries = new ArrayList<DataLogEntry>();			
			for (DataLogEntry entry:entries){
				if (!entry.getValues().isEmpty()) {
					tempEntries.add(entry);
				} 
			}
			entries = tempEntries;
		}
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sequence);
		dest.writeLong(baseTime);
		dest.writeTypedList(entries);
	}

	public static final Creator<DataLogBlock> CREATOR = new Creator<DataLogBlock>() {
		@Override
		public DataLogBlock createFromParcel(Parcel source) {
			return new DataLogBlock(source);
		}

		@Override
		public DataLogBlock[] newArray(int size) {
			return new DataLogBlock[size];
		}
	};
}
