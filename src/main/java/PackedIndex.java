// Table of packed entries: the high 12 bits of each entry are the step to
// the next offset, the low 20 bits are the value.
public class PackedIndex {
  private int[] table;
  private int offset;
  private int index;
  
  public PackedIndex(int[] keys) {
    this.table = keys;
    reset();
  }
  
  // restarts lookup from the first entry
  public void reset() {
    // The table's first entry gives the offset at which the lookup starts.
    offset = (table[0] & 0xfff00000) >> 20;
    index = 0;
  }
  
  // advances until the offset reaches id and returns that entry's value;
  // if accept is set, the reached position is kept for the next lookup
  public int lookup(int id, boolean accept) {
    int currentIndex;
    int currentOffset;
    int offsetDistance;
    int result;
    try {
      currentIndex = this.index;
      currentOffset = this.offset;

      result = table[currentIndex];
      
      // Each later entry adds its step to the offset; lookups with accept set must use ids that do
      // not decrease, because the position never moves back.
      while (currentOffset < id) {
        result = table[++currentIndex];
        // The shift is arithmetic, so a top bit that is set makes the step negative.
        offsetDistance = (result & 0xfff00000) >> 20;
        currentOffset += offsetDistance;
      }
      
      if (accept) {
        this.index = currentIndex;
        this.offset = currentOffset;
      }
      
      // mask away the step bits
      return result & 0x000fffff;
    } catch (Exception e) {
      // past the end of the table
      return 0;
    }
  }
}
