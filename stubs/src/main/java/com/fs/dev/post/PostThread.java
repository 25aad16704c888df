/*
 * Stand-in for the maker's framework class com.fs.dev.post.PostThread, which no registry serves:
 * one thread of a multi-threaded post. It takes items from its engine's list and runs the listener
 * for each on its connections, keeping the items that failed and their errors. A task (index
 * below zero) runs the listener once. Connections of its own are committed (each item, with a
 * transaction) and closed when it ends.
 */
package com.fs.dev.post;

import com.fs.bean.misc.Trace;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PostThread extends Thread {
    private final JMultiPost poster;
    private final int index;
    private PostListener listener;
    private Connection connection;
    private Connection centerConnection;
    private Connection globalConnection;
    private boolean ownConnection;
    private boolean terminateWhenError;
    private boolean transaction;
    private Object handler;
    private final List<PostDataInterface> failures = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();

    public PostThread(JMultiPost poster, int index) {
        this.poster = poster;
        this.index = index;
        setName((poster.getAlias() == null ? "post" : poster.getAlias()) + "-" + index);
    }

    public int getIndex() { return index; }
    public Connection getConnection() { return connection; }
    public Connection getCenterConnection() { return centerConnection; }
    public Connection getGlobalConnection() { return globalConnection; }
    /** What the poster keeps for this thread alone, such as a unit of its own. */
    public Object getHandler() { return handler; }
    public void setHandler(Object handler) { this.handler = handler; }
    public void setListener(PostListener listener) { this.listener = listener; }
    public void setTerminateWhenError(boolean terminateWhenError) { this.terminateWhenError = terminateWhenError; }
    public void setTransaction(boolean transaction) { this.transaction = transaction; }
    public synchronized List<PostDataInterface> getFailures() { return new ArrayList<>(failures); }
    public synchronized List<Exception> getErrors() { return new ArrayList<>(errors); }

    /** The connections it posts on; own ones are the thread's to commit and close. */
    public void setConnections(Connection conn, Connection refconn, Connection global, boolean own) {
        connection = conn;
        centerConnection = refconn;
        globalConnection = global;
        ownConnection = own;
    }

    @Override
    public void run() {
        try {
            if (index < 0) {
                post(null);
                return;
            }
            PostDataInterface data;
            while ((data = poster.nextData(index)) != null) {
                if (!post(data) && terminateWhenError) {
                    poster.stop();
                    break;
                }
            }
        } finally {
            end();
        }
    }

    private boolean post(PostDataInterface data) {
        try {
            listener.notifyPost(new PostEvent(this, data));
            if (transaction && ownConnection) {
                for (Connection c : connections()) c.commit();
            }
            return true;
        } catch (Exception ex) {
            synchronized (this) {
                if (data != null) failures.add(data);
                errors.add(ex);
            }
            Trace.error(this, getName() + (data == null ? "" : " [" + data.getKeyable() + "]") + " failed: " + ex);
            if (transaction && ownConnection) {
                for (Connection c : connections()) {
                    try { c.rollback(); } catch (Exception ignore) { Trace.debug(ignore); }
                }
            }
            return false;
        }
    }

    private Set<Connection> connections() {
        Set<Connection> set = new LinkedHashSet<>();
        for (Connection c : new Connection[] {connection, centerConnection, globalConnection}) {
            if (c != null) set.add(c);
        }
        return set;
    }

    private void end() {
        if (!ownConnection) {
            return;
        }
        for (Connection c : connections()) {
            try {
                if (!transaction) c.commit();
                c.close();
            } catch (Exception ex) {
                synchronized (this) { errors.add(ex); }
                Trace.error(this, getName() + " could not end its connection: " + ex);
            }
        }
    }
}
