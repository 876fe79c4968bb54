/*
 * Holds a list of byte arrays tagged with an integer ID, and consumers take entries from the front
 * with removeAsyncOutputFirstElement. The constructor and setters that take a list store the
 * caller's reference, so changes made through either side are seen by both.
 */
package net.braronor.tools;

import java.util.ArrayList;
import java.util.List;

/*
 * 异步输出数据结构 内部只维护指针
 */
public class AsyncOutputDataStruct {
	/**
	 * Starts as an empty list so size and isEmpty work before any list is set.
	 */
	private List<byte[]> asyncOutputByteList = new ArrayList<byte[]>();
	private int outputID = 0; // 此乃索引名，异步索引ID

	public AsyncOutputDataStruct() {

	}

	public AsyncOutputDataStruct(int outputID) {
		super();
		this.outputID = outputID;
	}

	public AsyncOutputDataStruct(List<byte[]> asyncDataList, int outputID) {
		this.asyncOutputByteList = asyncDataList;
		this.outputID = outputID;
	}

	public int getOutputID() {
		return outputID;
	}

	public void setOutputID(int outputID) {
		this.outputID = outputID;
	}

	public List<byte[]> getAsyncOutputByteList() {
		return this.asyncOutputByteList;
	}

	/**
	 * Returns false instead of throwing on an empty list; on the default ArrayList, removing index
	 * 0 shifts every later entry down.
	 */
	public boolean removeAsyncOutputFirstElement() {
		if (this.asyncOutputByteList.isEmpty())
			return false;
		this.asyncOutputByteList.remove(0);
		return true;
	}

	public void setAsyncOutputByteList(List<byte[]> asyncDataList) {
		this.asyncOutputByteList = asyncDataList;
	}

	public void setAsyncOutputDataStruct(List<byte[]> asyncDataList,
			int outputID) {
		this.asyncOutputByteList = asyncDataList;
		this.outputID = outputID;
	}

	public int size() {
		return this.asyncOutputByteList.size();
	}

	public boolean isEmpty() {
		return this.asyncOutputByteList.isEmpty();
	}
}
