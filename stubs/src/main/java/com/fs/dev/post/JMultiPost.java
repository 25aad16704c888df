/*
 * Stand-in for the maker's framework class com.fs.dev.post.JMultiPost, which no registry serves:
 * the engine of a multi-threaded post. It keeps the shared list of items to post, gives each item
 * to one thread (the next that asks, or round robin the thread whose turn it is), starts the
 * threads and waits for them.
 */
package com.fs.dev.post;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class JMultiPost {
    private final LinkedList<PostDataInterface> dataList = new LinkedList<>();
    private List<LinkedList<PostDataInterface>> turns;
    private String alias;
    private boolean roundRobin;
    private boolean stopped;

    public JMultiPost(String alias) {
        this.alias = alias;
    }

    /** The name the threads of the run go by, or null. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** With round robin the items are dealt to the threads in turn before they start. */
    public void setRoundRobin(boolean roundRobin) {
        this.roundRobin = roundRobin;
    }

    /** The items still to post; the threads take them out. */
    public List<PostDataInterface> getDataChunk() {
        return dataList;
    }

    public void addPostData(PostDataInterface data) {
        synchronized (dataList) {
            dataList.add(data);
        }
    }

    public void addAll(Collection<? extends PostDataInterface> datas) {
        synchronized (dataList) {
            dataList.addAll(datas);
        }
    }

    /** The next item for the thread of the index, or null when none is left or the run stopped. */
    public PostDataInterface nextData(int index) {
        synchronized (dataList) {
            if (stopped) {
                return null;
            }
            if (turns != null) {
                return index >= 0 && index < turns.size() ? turns.get(index).poll() : null;
            }
            return dataList.poll();
        }
    }

    /** No thread gets another item of this run. */
    public void stop() {
        synchronized (dataList) {
            stopped = true;
        }
    }

    /** Starts the threads and waits for all of them to end. */
    public void process(PostThread[] threads) throws InterruptedException {
        synchronized (dataList) {
            stopped = false;
            int count = 0;
            for (PostThread t : threads) {
                if (t.getIndex() >= 0) {
                    count++;
                }
            }
            if (roundRobin && count > 0) {
                turns = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    turns.add(new LinkedList<>());
                }
                int k = 0;
                for (PostDataInterface data : dataList) {
                    turns.get(k++ % count).add(data);
                }
                dataList.clear();
            }
        }
        try {
            for (PostThread t : threads) {
                t.start();
            }
            for (PostThread t : threads) {
                t.join();
            }
        } finally {
            synchronized (dataList) {
                if (turns != null) {
                    for (LinkedList<PostDataInterface> turn : turns) {
                        dataList.addAll(turn);
                    }
                    turns = null;
                }
            }
        }
    }
}
