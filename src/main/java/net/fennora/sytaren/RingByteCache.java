/*
 * Keeps the most recent bytes of an appended stream, addressed by absolute stream index, in one of
 * two equal buffers that swap when the active one fills. mMinIndex is the index of the oldest byte
 * kept and mCurrentIndex the index one past the newest; the active buffer holds them at offsets 0
 * up to their difference.
 */
package net.fennora.sytaren;

import net.fennora.sytaren.utils.L;

/**
 * 环形byte 缓存
 */
public class RingByteCache {
    private long mMinIndex;
    private long mCurrentIndex;
    private int mDataIndex;
    private byte[][] mData;
    private int mSize;

    public int getSize() {
        return mSize;
    }


    public long getMinIndex() {
        return mMinIndex;
    }

    public long getCurrentIndex() {
        return mCurrentIndex;
    }

    public RingByteCache(int size){
        this.mSize = size;
    }
    /**
     * Allocates the two buffers lazily; with size 0 nothing is allocated, and the first add grows
     * the buffers.
     */
    private void checkData(){
        if(mSize > 0 && mData == null){
            mData = new byte[2][mSize];
        }
    }
    public void add(byte[] data){
        add(data,data.length);
    }
    public synchronized void add(byte[] data,int addLen){
        if(data == null || data.length == 0 || addLen == 0 || addLen > data.length) {
            throw  new IndexOutOfBoundsException("data is invalid!");
        }
        checkData();
        long used = mCurrentIndex - mMinIndex;
        // Grows when the newer half of the kept bytes plus the new data would not fit. The new
        // size is max(addLen,16) rounded down to a multiple of 16, times 4: addLen 100 gives 96 *
        // 4 = 384.
        if((used - used / 2) + addLen > mSize){
            mSize = (Math.max(addLen,16) & (~0xf)) * 4 ;
            byte[][] newData = new byte[2][mSize];
            if(mData != null){
                System.arraycopy(mData[mDataIndex],0,newData[mDataIndex],0,(int)used);
            }
            mData = newData;
            L.d("RingByteCache","alloc new buffer " +mSize);
        }
        if(mSize - used > addLen){
          //append to the end;directly
            System.arraycopy(data,0,mData[mDataIndex],(int)used,addLen);
        }else{
            // Drops the older half: with mSize 64, used 60 and addLen 10, bytes 30..59 move to
            // offset 0 of the other buffer, the data follows at 30, mMinIndex grows by 30 and used
            // becomes 40.
            int idx = mDataIndex;
            int next = (idx + 1) % 2;
            int half = (int)(used) / 2 ;
            // copy half to next
            System.arraycopy(mData[idx], half, mData[next], 0,(int)(used - half));
            System.arraycopy(data, 0, mData[next], (int) (used - half), addLen);
            mMinIndex += half ;
            mDataIndex = next;
            L.d("RingByteCache","move  buffer " +half +" of "+ mSize);
        }
        mCurrentIndex += addLen;
    }
    public  byte get(int index){
        if(index < mMinIndex ){
            throw  new ArrayIndexOutOfBoundsException("index " +index +" <"+mMinIndex);
        }
        checkData();
        // index is absolute, so it is shifted by mMinIndex into the active buffer.
        return mData[mDataIndex][(int)(index - mMinIndex)];
    }
    public void get(byte[] outData,long start,int len){
        if(outData.length < len){
            throw  new ArrayIndexOutOfBoundsException("len "+len + ", > byte size:"+outData.length);
        }
        checkData();
        System.arraycopy(mData[mDataIndex],(int)(start - mMinIndex),outData,0,len);
    }
    /**
     * Keeps the buffers and the grown size; only the positions restart at 0.
     */
    public  void reset(){
        mCurrentIndex = 0;
        mMinIndex = 0;
        mDataIndex = 0;
    }
}
