package com.fs.sba.template;

import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostEvent;
import com.fs.dev.post.PostListener;
import com.fs.dev.post.PostTemplate;
import com.fs.dev.post.PostThread;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The base of the programs that post item by item on threads. prepare fires the items
 * (firedPost); each of getThreadCount() threads has a processor of its own (getProcessor),
 * prepared on the thread's own connections (split connections in a private transaction), and
 * posts its share of the items with it, committing each one. The items that failed go to the
 * failure file; with terminate when error (the default) the first failure stops the run and
 * fails it.
 */
public class JMultiPoster extends JPoster {
    public JMultiPoster() {
        setSplitConnection(true);
        setPrivateTransaction(true);
    }

    public JMultiPoster(String name) {
        super(name);
        setSplitConnection(true);
        setPrivateTransaction(true);
    }

    /** A new processor for one thread; a program overrides it. */
    public PostTemplate getProcessor() {
        return null;
    }

    /** Fires the items to post (firedPost); a program overrides it. */
    public void prepare(Connection conn, Connection refconn, Map transientVar, String userid, String userbranch) throws Exception {
    }

    /** Puts an item in the list the threads post. */
    public void firedPost(PostDataInterface data) {
        addPostData(data);
    }

    @Override
    public int post(Connection conn, Connection refconn, final String userid, final String userbranch) throws Exception {
        getDataChunk().clear();
        initialize(getTransient());
        prepare(conn, refconn, getTransient(), userid, userbranch);
        int items = getDataChunk().size();
        PostListener listener = new PostListener() {
            public void notifyPost(PostEvent e) throws Exception {
                PostThread p = (PostThread) e.getSource();
                ((SBAPostUnit) p.getHandler()).post(p.getConnection(), p.getCenterConnection(), e.getDataInterface(), userid, userbranch);
            }
        };
        PostThread[] threads = new PostThread[getThreadCount()];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = createPostThread(PostThread.class, getMultiPost(), i);
            SBAPostUnit processor = (SBAPostUnit) getProcessor();
            processor.obtain(this);
            processor.setConnection(threads[i].getConnection());
            processor.setCenterConnection(threads[i].getCenterConnection());
            processor.setGlobalConnection(threads[i].getGlobalConnection());
            processor.initial(threads[i].getConnection(), PS);
            processor.initialize(getTransient());
            // in a private transaction what the processor prepares commits as it goes, as runPoster does
            threads[i].getConnection().setAutoCommit(processor.isPrivateTransaction());
            processor.optimize(threads[i].getConnection(), threads[i].getCenterConnection(), getTransient(), userid, userbranch);
            threads[i].getConnection().setAutoCommit(false);
            threads[i].setHandler(processor);
            threads[i].setListener(listener);
            threads[i].setTerminateWhenError(isTerminateWhenError());
            threads[i].setTransaction(true);
        }
        getMultiPost().process(threads);
        List<PostDataInterface> failures = new ArrayList<>();
        restoreDataList(threads, failures);
        saveFailureTransactions(failures);
        log("Posted " + (items - failures.size()) + " of " + items + " on " + threads.length + " threads");
        if (isTerminateWhenError()) {
            throwFirstError(threads);
        }
        return failures.size();
    }
}
