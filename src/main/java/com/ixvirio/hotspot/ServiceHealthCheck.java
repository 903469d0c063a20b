package com.ixvirio.hotspot;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

public class ServiceHealthCheck {
    private static final String TAG="ServiceHealthCheck";

    public static class FileDescriptorCounter {
        private static final int FD_HIGH_DEFAULT = 700;
        private static final int FD_MAX_REPORTME = 1000;
        private static final int FD_MAX          = 1024;
        private static final String FD_THIS_PROCESS  = "/proc/self/fd";

        /**
         * Count is fixed when the counter is made; create a new counter with countFiles() to get a
         * fresh count.
         */
        private int count;                             // number of files located at "/proc/self/fd" (-1 if cannot be found)
        private int highThreshold;                     // fd count at or above which the count is considered high
        private File[] files;                          // Reference to "files" in /proc/self/fd (if found, else null)
        private TreeMap<Integer, Set<String>> weightedCount;  // Full list of fd counting sorted by count

        private FileDescriptorCounter(File[] files, int highThreshold) {
            this.files = files;
            // listFiles() returns null when the directory cannot be listed, so the count becomes
            // -1 and isCountHigh() is false for any threshold of 0 or more.
            this.count = (files==null) ? -1 : files.length;
            this.weightedCount=null;
            this.highThreshold = highThreshold;
        }
            
        static public FileDescriptorCounter countFiles() {
            return(countFiles(FD_HIGH_DEFAULT));
        }
        
        static public FileDescriptorCounter countFiles(int highThreshold) {
            // Returns null when listing throws, so callers must check for null.
            FileDescriptorCounter fdc=null;
            try {
                File f=new File(FD_THIS_PROCESS);
                File[] files=f.listFiles();
                fdc=new FileDescriptorCounter(files,highThreshold);
            } catch(Exception e) {
                Hotspot.hotspotLog(TAG, "FileDescriptorCounter.countFiles() : " + e.toString());
            }
            return(fdc);
        }
        
        public int getCount() { return count; }

        // Is the current fd count at or above the threshold / near the max fd count?
        public boolean isCountHigh() { return(count>=highThreshold); }
        public boolean isCountNearMax() { return(count>=FD_MAX_REPORTME);}

        /**
         * For reporting--
         * 
         * Count up the frequency of each file name seen, then convert that to a TreeMap<K, V> (TM) to 
         * allow for sorting by count.
         * 
         * Usage:  Apply __as necessary__ (ie: when fd count is high)
         * 
        * @return TreeMap<Integer,Set<String>> of each count and the file names seen that many times.
        */
        private TreeMap<Integer, Set<String>> computeWeightedCount() {
            TreeMap<Integer, Set<String>> timToReturn;
            // Covers both -1 (unlisted) and 0, giving an empty map; files may be null in the -1
            // case.
            if (count<1) {
                timToReturn=new TreeMap<Integer, Set<String>>();
            }
            else {
                HashMap<String, Integer> firstPass=new HashMap<String, Integer>();
                String filePath;
                
                for (int i=0;i<count;i++) {
                    try {
                        // Entries under /proc/self/fd are symlinks, so resolving them groups
                        // several descriptors open on the same target under one key.
                        filePath=files[i].getCanonicalPath();
                    } catch(Exception e) {
                        // The prefix keeps entries that could not be resolved apart from resolved
                        // paths.
                        filePath="UNRESOLVED_" + files[i].getPath();
                    }
                    Integer currCount=firstPass.get(filePath);
                    if(currCount==null) {
                        firstPass.put(filePath,1);
                    }
                    else {
                        currCount++;
                        firstPass.put(filePath, currCount);
                    }
                }
                Set<Map.Entry<String, Integer>> fpe=firstPass.entrySet();
                Iterator<Map.Entry<String, Integer>> fpeIt = fpe.iterator();
                timToReturn = new TreeMap<Integer, Set<String>>();
                while (fpeIt.hasNext()) {
                    Map.Entry<String, Integer> fpeItEntry = fpeIt.next();
                    // Inverts name to count into count to names. For example, {a:3, b:1, c:3}
                    // becomes {1:[b], 3:[a,c]}.
                    Integer rank=fpeItEntry.getValue();
                    Set<String> files=timToReturn.get(rank);
                    if(files==null) {
                        files=new HashSet<String>();
                    }
                    files.add(fpeItEntry.getKey());
                    timToReturn.put(rank, files);
                }
            }
            return timToReturn;
        }
        
        /**
         * Allow for computation-on-demand model for the "__computeWeightedCount__" function.
         * 
         * @return TreeMap<Integer, Set<String>>
         */
        public TreeMap<Integer, Set<String>> getWeightedCount() {
            TreeMap<Integer, Set<String>> timToReturn;
            // Computed on the first call and reused afterwards; it is never recomputed for this
            // counter.
            if(weightedCount==null) {
                timToReturn=computeWeightedCount();
                weightedCount=timToReturn;
            } else {
                timToReturn=weightedCount;
            }
            return timToReturn;
        }
        
        /**
         * Appends the fd counts, highest first, to dst.
         */
        public void printWeightedCount(StringBuilder dst)
        {
            TreeMap<Integer, Set<String>> rankedSet=getWeightedCount();
            // Descending order puts the most repeated names first.
            NavigableMap<Integer, Set<String>> rankedList = rankedSet.descendingMap();
            Set<Map.Entry<Integer, Set<String>>> _rankedList=rankedList.entrySet();
            Iterator<Map.Entry<Integer, Set<String>>> rlIt=_rankedList.iterator();
            dst.append("FD Counts (count, name):\n");
            while(rlIt.hasNext()) {
                Map.Entry<Integer, Set<String>> rlItEntry = rlIt.next();
                Integer rank = rlItEntry.getKey();
                Set<String> files = rlItEntry.getValue();
                Iterator<String> filesIt=files.iterator();
                while(filesIt.hasNext()) {
                    // Names that share a count each get their own line with the count repeated.
                    dst.append(rank);
                    dst.append(", ");
                    dst.append(filesIt.next());
                    dst.append('\n');
                }
            }
        }
    }
}
