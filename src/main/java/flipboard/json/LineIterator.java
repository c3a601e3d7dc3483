/*
 * Reads a reader holding one JSON document per line, parsing each line into the requested class
 * with Json.fromJson. EmptyIterator is the fallback that yields nothing. The caller must call
 * close to release the underlying reader; remove does nothing in both classes.
 */
package flipboard.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

public interface LineIterator<T> extends Iterator<T> {

    void close();

    class ReaderIterator<T> implements LineIterator<T> {

        private final BufferedReader reader;
        private final Class<T> type;

        ReaderIterator(BufferedReader reader, Class<T> type) {
            this.reader = reader;
            this.type = type;
        }

        @Override
        public boolean hasNext() {
            boolean hasNext = false;
            try {
                // Peeks one character: mark, read and reset leave the position unchanged. read
                // gives -1 at end of stream, and the > 0 test also treats a NUL character as the
                // end.
                reader.mark(1);
                hasNext = reader.read() > 0;
                reader.reset();
                return hasNext;
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        public T next() {
            try {
                // readLine consumes through the line break, so the next hasNext peeks at the
                // following line.
                String line = reader.readLine();
                // At end of stream, or when a line fails to parse, next returns null rather than
                // throwing NoSuchElementException.
                if (line != null) {
                    return Json.fromJson(line, type);
                }
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void close() {
            try {
                reader.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void remove() {
        }
    }

    class EmptyIterator<T> implements LineIterator<T> {

        @Override
        public void close() {
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public T next() {
            return null;
        }

        @Override
        public void remove() {
        }
    }
}
