// Stand-in for the host platform: a read-once table of rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> fieldNames;
    private final List<Object[]> rows;
    private boolean closed;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.fieldNames = Arrays.asList(fieldNames);
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    @Override
    public Iterator<Row> iterator() {
        if (closed) {
            throw new AlgoException("DataSet is closed.");
        }
        // Each call restarts at the first row, unlike the host's DataSet, which can be read only
        // once.
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new Row(fieldNames, it.next());
            }
        };
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
