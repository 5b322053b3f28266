/*
 * Builds one track from a binary stream. Each section has a colour and scenery header, run-length
 * tile entries for curve, hill and road, five marker lists, and randomly placed spawns. Curve and
 * hill entries are expanded by buildLayer, which interpolates between differing tiles, while the
 * other lists go straight into PackedIndex. The curve layer then sets per-row slope flags in
 * tileFlags and the cloud layer clears some of them. placeObjects fills spawns, and sortByY orders
 * them by y so getRowObjects can walk forward from scanIndex; resetLayers rewinds that scan and
 * the layers.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class TileMap {
    
    public PackedIndex curveLayer;
    public PackedIndex hillLayer;
    public PackedIndex roadLayer;
    public PackedIndex finishLayer;
    public PackedIndex fenceLayer;
    public PackedIndex postLayer;
    public PackedIndex edgeLayer;
    public PackedIndex cloudLayer;
         
    /**
     * Each spawn holds x in slot 0, y in slot 1 and a type in slot 4; slots 2 and 3 stay 0 here.
     */
    public int[][] spawns;
    /**
     * Index into spawns where getRowObjects starts; it only moves forward until resetLayers or
     * readSection sets it back to 0.
     */
    private int scanIndex;
    
    /**
     * One flag per track row: -5 by default, -2 to 2 for slope marks, 0 where a cloud marker
     * cleared a row.
     */
    public byte[] tileFlags;
    
    public int trackLength;
    
    public int roadColor;
    public int scenery;
    public int variant;
    
    public TileMap(InputStream in, int sections) {
        
        DataInputStream data = new DataInputStream(in);
        
        // Starting at -1, the loop runs sections + 1 times, and each pass replaces every layer, so
        // the fields end up with the last section read. Example: sections 0 reads one section.
        int rows = -1;
                
        while(rows++ < sections) {
            readSection(data);
        }
        
        try {
            in.close();
        } catch(Exception e) {
        };
        
        // Leaves trackLength one past the first row whose curve value is 0.
        while(curveLayer.lookup(trackLength++, false) != 0) {
        }
    }
    
    public void resetLayers() {
        scanIndex = 0;
        for(int i = 0; i < tileFlags.length; i++) {
            // Any flag below -50 is raised by 0x40, so -69 becomes -5 again; the flags readSection
            // sets all lie between -5 and 2.
            if(tileFlags[i] < -50) {
                tileFlags[i] += 0x40;
            }
        }
        
        curveLayer.reset();
        hillLayer.reset();
        roadLayer.reset();
        finishLayer.reset();
        fenceLayer.reset();
        postLayer.reset();
        edgeLayer.reset();
        cloudLayer.reset();
    }
    
    private void readSection(DataInputStream data) {
        // A read error skips the rest of the section silently: layers built before it keep their
        // new values, later ones keep the previous section's.
        try {
		// read section data
                int offset = 0;
                int objectCount = 0;
                int[] curveTiles, hillTiles, roadTiles;
                
                        // Packed header: bits 16 and up give scenery, bits 8 to 15 variant, bits 0
                        // to 7 roadColor. Example: 0x00020305 gives scenery 2, variant 3, roadColor 5.
                        int packed = data.readInt();
                        objectCount = data.readInt();
                        roadColor = packed & 0xff;
                        scenery = packed >> 16;
                        variant = (packed & 0xff00) >> 8;
                        
                        // Each list is prefixed by its entry count plus one.
                        int entries = data.readShort();
                        curveTiles = new int[entries - 1];
                        hillTiles = new int[curveTiles.length];
                        roadTiles = new int[curveTiles.length];
                        for(int i = 0; i < curveTiles.length; i++) {
                            int curveEntry = data.readInt();
                            // The hill tile is the upper 16 bits of the second int and the road
                            // tile the lower 16 bits.
                            int hillRoadEntry = data.readInt();
                            // The run length from the upper bits of curveEntry moves to bit 20, above
                            // the 12-bit tile; offset sums these lengths to give the row count.
                            int run = (curveEntry >> 12) << 20;
                            offset += curveEntry >> 12;
                            // Example: curveEntry 0x5100 gives run 5 << 20 and tile 0x100, so the
                            // stored value is 0x500100 and offset grows by 5.
                            curveTiles[i] = run | (curveEntry & 0xfff);
                            hillTiles[i] = run | (hillRoadEntry >> 16);
                            roadTiles[i] = run | (hillRoadEntry & 0xffff);
                        }
                        
                        curveLayer = buildLayer(curveTiles);
                        hillLayer = buildLayer(hillTiles);
                        // Road tiles are kept as read, without interpolation.
                        roadLayer = new PackedIndex(roadTiles);
                        
                        // offset is the total row count of the section.
                        tileFlags = new byte[offset];
                        
                        for(int i = 0; i < tileFlags.length; i++) {
                            tileFlags[i] = -5;
                        }
                        
                        int steepest;
                        int step;
                        
                        // Scans runs of curve values offset by 256 that share a sign, keeping the
                        // largest magnitude; a steep slope marks the row ten before the run start.
                        // Indices below ten throw and are skipped.
                        for(int i = 0; i < tileFlags.length; i += step) {
                            int h = curveLayer.lookup(i, false);
                            h -= 256;
                            steepest = 0;
                            // step starts at 1, and after a run the post-increment leaves it one
                            // past the row that ended the run, so i resumes after that row.
                            // Example: from i = 50 a run ending at row 53 leaves step 4, and i
                            // becomes 54.
                            step = 1;
                            if(Math.abs(h) > 0) {
                                steepest = h;
                                boolean cont = true;
                                while(cont) {
                                    h = curveLayer.lookup(i + step++, false);
                                    h -= 256;
                                    // A raw value of 0, 1 or 256, or one on the other side of 256
                                    // from the run, ends the run.
                                    if(h == -256 || h == -255 || h == 0 || (steepest < 0 && h > 0) || (steepest > 0 && h < 0)) {
                                        cont = false;
                                    } else {
                                        if(h != 0 && Math.abs(h) > Math.abs(steepest)) {
                                            steepest = h;
                                        }
                                    }
                                }
                                
                            }
                            try {
                            // A steepest value of -256 or -255 is never marked, and magnitudes
                            // under 15 keep the -5 default. Example: steepest -35 at i = 50 sets
                            // tileFlags[40] to -2.
                            if(steepest != -256 && steepest != -255 && steepest != 0) {
                                if(steepest <= -30) {
                                    tileFlags[i - 10] = -2;
                                } else if(steepest <= -15) {
                                    tileFlags[i - 10] = -1;
                                } else if(steepest >= 30) {
                                    tileFlags[i - 10] = 2;
                                } else if(steepest >= 15) {
                                    tileFlags[i - 10] = 1;
                                } 
                            }
                            } catch(Exception e) {};
                        }
                        
                        // Finish, fence, post, edge and cloud lists share one layout: a count plus
                        // one, then raw ints handed to PackedIndex.
                        int[] finishMarks = new int[data.readShort() - 1];
                        for(int i = 0; i < finishMarks.length; i++) {
                            finishMarks[i] = data.readInt();
                        }
                        finishLayer = new PackedIndex(finishMarks);
                        
                        int[] fences = new int[data.readShort() - 1];
                        for(int i = 0; i < fences.length; i++) { 
                            fences[i] = data.readInt();
                        }
                        fenceLayer = new PackedIndex(fences);
                        
                        int[] posts = new int[data.readShort() - 1];
                        for(int i = 0; i < posts.length; i++) { 
                            posts[i] = data.readInt();
                        }
                        postLayer = new PackedIndex(posts);
                        
                        int[] edges = new int[data.readShort() - 1];
                        for(int i = 0; i < edges.length; i++) { 
                            edges[i] = data.readInt();
                        }
                        edgeLayer = new PackedIndex(edges);
                        
                        int clouds[] = new int[data.readShort() - 1];
                        for(int i = 0; i < clouds.length; i++) { 
                            clouds[i] = data.readInt();
                        }
                        cloudLayer = new PackedIndex(clouds);
                        
                        // For each row with a cloud marker, the row ten earlier is set to 0, or
                        // the row before it if that row already holds a mark; indices below 0 are
                        // skipped by the catch.
                        for(int i = 0; i < offset; i++) {
                            if(cloudLayer.lookup(i, false) != 0) {
                                try {
                                if(tileFlags[i - 10] != -5) {
                                    tileFlags[i - 10 - 1] = 0;
                                } else {
                                    tileFlags[i - 10] = 0;
                                }
                                } catch(Exception e) {};
                            }
                        }
                        
                        // Spawns are placed only after edgeLayer and finishLayer exist, since
                        // isFree reads both; the sort by y lets getRowObjects stop early.
                        placeObjects(objectCount, offset);
                        sortByY(spawns, 0, spawns.length - 1);
                        
                        scanIndex = 0;
            
        } catch(Exception e) {
        }
    }
    
    private PackedIndex buildLayer(int[] list) {
        Vector tmp = new Vector();
        // Each pair compares an entry with the next, so the last entry only serves as a target and
        // is not copied itself.
        for(int i = 0; i < list.length - 1; i++) {
            int tile1 = list[i] & 0xfff;
            int tile2 = list[i + 1] & 0xfff;
            if(tile2 != tile1) {
                // Interpolate between differing neighbours over the stored distance
                int dist = ((list[i] & 0xffff0000) >> 20);
                for(int j = 0; j < dist; j++) {
                    // Each emitted entry has run length 1 (0x100000) and a tile stepped linearly
                    // in 8-bit fixed point. Example: tiles 256 to 266 over 5 rows give 256, 258,
                    // 260, 262, 264; a run of 0 emits nothing.
                    int newtile = tile1 + (((tile2 - tile1) << 8) * j / dist >> 8);
                    tmp.addElement(new Integer(0x100000 | (newtile & 0xfff)));
                }
            } else {
                // Equal neighbours keep the entry with its full run length.
                tmp.addElement(new Integer(list[i]));
            }
        }
        
        int[] array = new int[tmp.size()];
        for(int i = 0; i < tmp.size(); i++) {
            array[i] = ((Integer)tmp.elementAt(i)).intValue();
        }
        
        tmp = null;
        
        return new PackedIndex(array);
    }
    
    private void placeObjects(int amount, int offset) {
        int x = 0;
        int y = 0;
        boolean found;
        // The first amount spawns use x in 3328 to 5887 and need a position that isFree
        // accepts; the 40 after them use x below 2560 with a type of 1 to 3 in slot 4.
        spawns = new int[amount + 40][5];
        int newy;
        for(int i = 0; i < amount + 40; i++) {
            found = false;
            while(found == false) {
                if(i < amount) {
                    x = 3328 + GameCore.nextRandom() % 2560;
                } else {
                    x = 0 + GameCore.nextRandom() % 2560;
                }
                if(GameCore.nextRandom() % 2 == 0) // Randomly mirror to the negative side
                    x = -x;
                   
                
                // offset must be positive, or the modulo throws. Unless scenery is 1, y snaps to
                // rows of 40 and two type-0 spawns may not share a row.
                y = GameCore.nextRandom() % (offset * 40);
                
                boolean newcoord = true;
                if(scenery != 1) {
                    // Example: y 1234 snaps to 1200, which is row 30.
                    y = (y / 40) * 40;
                    if(i > 0) {
                        // Earlier type-0 spawns block their row for every later spawn, decorative
                        // ones included, while rows of decorative spawns are not checked.
                        for(int j = i - 1; j >= 0; j--) {
                            if(spawns[j][1] == y && spawns[j][4] == 0) {
                                newcoord = false;
                                break;
                            }
                        }
                    }
                }
                if(newcoord) { 
                    if(i < amount) {
                        // For the first amount spawns the loop only ends once isFree accepts a
                        // spot, so enough rows must offer one that no earlier type-0 spawn has
                        // taken.
                        if(isFree(x, y))
                            found = true;
                    } else {
                        found = true;
                    }
                }
            }
            
            spawns[i][0] = x;
            spawns[i][1] = y;
            if(i < amount) {
                spawns[i][4] = 0;
            } else {
                spawns[i][4] = 1 + GameCore.nextRandom() % 3;
            }
        }
    }
    
    // Returns true when the position may take an object
    private boolean isFree(int x, int y) {
        int i;
        // Example: edge value 0x4012 gives 64 for negative x, which is rejected, and 18 for
        // positive x, accepted unless the row has a finish marker.
        if(x < 0) {
            // Negative x reads the high byte of the edge value and other x reads the low byte; 0,
            // 64 and 65 reject the spot, as does the finish area on that row.
            i = (edgeLayer.lookup(y / 40, false) & 0xff00) >> 8;
        } else {
            i = edgeLayer.lookup(y / 40, false) & 0x00ff;
        }
        if(i != 0 && i != 64 && i != 65) {
            if(finishLayer.lookup(y / 40, false) != 0) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    private void sortByY(int list[][], int low, int high)
    {
        int j = low;
        int k = high;
        if(high <= low)
            return;
        // The shift binds looser than +, so this is the middle index (low + high) / 2.
        int pivot = list[low + high >> 1][1];
        do
        {
            for(; j < high && list[j][1] < pivot; j++);
            for(; k > low && list[k][1] > pivot; k--);
            // Swaps whole spawn arrays in this Hoare-style partition; equal y values may change
            // order.
            if(j <= k)
            {
                int tmp[] = list[j];
                list[j++] = list[k];
                list[k--] = tmp;
            }
        } while(j <= k);
        if(low < k)
            sortByY(list, low, k);
        if(j < high)
            sortByY(list, j, high);
    }
    
    public Vector getRowObjects(int y, boolean mark) {
        Vector tmp = new Vector();
        boolean found = false;
        boolean stop = false;
        // Stops at the first spawn beyond row y, which relies on spawns being sorted by y.
        for(int i = scanIndex; !stop && i < spawns.length; i++) {
            int row = spawns[i][1] / 40;
            if(row == y) {
                tmp.addElement(spawns[i]);
                // With mark set, scanIndex moves to the first match, so later calls must ask for
                // the same or a later row or they miss earlier spawns.
                if(mark && !found) {
                    scanIndex = i;
                    found = true;
                }
            } else if(row > y) {
                stop = true;
            }
        }
        
        // The vector holds the spawn arrays themselves, so changing an element changes spawns.
        return tmp;
    }
}
