/*
 * Keeps bytes in a fixed-size ring buffer: addBytes writes at posFI_ and consumeBytes reads at
 * posFO_, each index wrapping to zero at size_. peekBytes reads ahead by moving posFO_ and then
 * restoring it. Public methods that touch the positions are synchronized on the instance, so
 * producer and consumer threads may call them concurrently.
 */
package com.mellera.android.utils;

import java.nio.ByteBuffer;

public class FifoBufferMT
{
  private byte[] buffer_;
  /**
   * Write index; posFI_ equal to posFO_ means empty.
   */
  private int posFI_ = 0;
  private int posFO_ = 0;
  private int size_ = 0;
  
  public FifoBufferMT(int bufferSize)
  {
    changeBufferSize(bufferSize);
  }
  
  public synchronized int addBytes(ByteBuffer buffer, int count)
  {
    int added;
    if (count < 0)
    {
      added = 0;
    }
    else
    {
      added = getAvailableSize();
      if (added >= count) {
        added = count;
      }
      // First chunk goes up to the end of the ring, the rest wraps to the start
      int firstChunk;
      // Example with size_ 10, posFI_ 8 and posFO_ 3: available is 3, the first chunk of 2 fills
      // indexes 8 and 9, the index wraps to 0 and the second chunk of 1 goes there.
      if (posFI_ + added > size_) {
        firstChunk = size_ - posFI_;
      } else {
        firstChunk = added;
      }
      buffer.get(buffer_, posFI_, firstChunk);
      incPosFI(firstChunk);
      buffer.position(firstChunk);
      int secondChunk = added - firstChunk;
      buffer.get(buffer_, posFI_, secondChunk);
      incPosFI(secondChunk);
    }
    return added;
  }
  
  public synchronized boolean changeBufferSize(int bufferSize)
  {
    if (bufferSize < 2) {
      bufferSize = 2;
    }
    // Old contents are not copied into the new array.
    buffer_ = new byte[bufferSize];
    size_ = bufferSize;
    return true;
  }
  
  public synchronized void clear()
  {
    posFI_ = 0;
    posFO_ = 0;
  }
  
  public synchronized int consumeBytes(ByteBuffer buffer, int count)
  {
    int consumed = getContentSize();
    if (consumed >= count) {
      consumed = count;
    }
    int firstChunk = consumed;
    if (posFO_ + consumed > size_) {
      firstChunk = size_ - posFO_;
    }
    // A null buffer still advances posFO_, which discards the bytes.
    if (buffer != null)
    {
      buffer.put(buffer_, posFO_, firstChunk);
      buffer.position(firstChunk);
    }
    incPosFO(firstChunk);
    int secondChunk = consumed - firstChunk;
    if (buffer != null) {
      buffer.put(buffer_, posFO_, secondChunk);
    }
    incPosFO(secondChunk);
    return consumed;
  }
  
  // Two bytes are kept free so a full buffer is distinguishable from an empty one
  public synchronized int getAvailableSize()
  {
    if (posFI_ < posFO_) {
      return posFO_ - posFI_ - 2;
    }
    return size_ + posFO_ - posFI_ - 2;
  }
  
  public int getBufferSize()
  {
    return size_;
  }
  
  public synchronized int getContentSize()
  {
    if (posFI_ >= posFO_) {
      return posFI_ - posFO_;
    }
    return size_ + posFI_ - posFO_;
  }
  
  protected int incPosFI(int count)
  {
    posFI_ += count;
    // A single subtraction wraps correctly only while count is at most size_, which the chunked
    // callers keep.
    if (posFI_ >= size_) {
      posFI_ -= size_;
    }
    return posFI_;
  }
  
  protected int incPosFO(int count)
  {
    posFO_ += count;
    if (posFO_ >= size_) {
      posFO_ -= size_;
    }
    return posFO_;
  }
  
  public synchronized int peekBytes(ByteBuffer buffer, int count, int offset)
  {
    if (getContentSize() <= offset) {
      return 0;
    }
    // Read ahead without moving the output position
    int savedPosFO = posFO_;
    incPosFO(offset);
    int peeked = consumeBytes(buffer, count);
    // Restoring posFO_ leaves the content unchanged; with 6 bytes stored and offset 2, at most 4
    // bytes are copied.
    posFO_ = savedPosFO;
    return peeked;
  }
}
