/*
 * Keeps a fixed-capacity history of radio stations with no repeated ids, oldest at index 0 and
 * most recent at tail. pushBack is the only way to add. A new station is appended, and a station
 * already present is moved to the end. When the buffer is full, the oldest entry is evicted and
 * returned to the caller.
 */
package ru.evlarix.evlarix.io;

import android.os.Build;
import android.support.annotation.RequiresApi;

import ru.evlarix.evlarix.data.RadioStation;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CustomBuffer {
    private final int maxSize;
    private int tail;
    private int size;
    private RadioStation[] queue;

    public CustomBuffer(int maxSize) {
        this.maxSize = maxSize;
        queue = new RadioStation[maxSize];
        // tail always equals size - 1, and -1 marks an empty buffer; maxSize must be at least 1
        // because the first push writes queue[0].
        tail = -1;
        size = 0;
    }

    public RadioStation pushBack(RadioStation item) {
        RadioStation pulledItem = null;

        if (isEmpty()) {
            queue[++tail] = item;
            size++;
        }
        else if(isFull()){
            // Full case, e.g. maxSize 3 holding [A,B,C]: pushing D returns A and leaves [B,C,D],
            // while pushing B returns null and leaves [A,C,B].
            RadioStation tmp[] = new RadioStation[maxSize];
            int idx = find(item);
            if(idx == -1) {
                pulledItem = queue[0];
                System.arraycopy(queue, 1, tmp, 0, maxSize - 1);
            }
            else {
                System.arraycopy(queue, 0, tmp, 0, idx);
                System.arraycopy(queue, idx + 1, tmp, idx, tail - idx);
            }
            tmp[tail] = item;
            queue = tmp;
        }
        else if(!getTail().equals(item)){
            int idx = find(item);
            if(idx == -1) {
                queue[++tail] = item;
                size++;
            }
            else{
                RadioStation tmp[] = new RadioStation[maxSize];
                System.arraycopy(queue, 0, tmp, 0, idx);
                System.arraycopy(queue, idx + 1, tmp, idx, tail - idx);
                tmp[tail] = item;
                queue = tmp;
            }
        }
        return pulledItem;
    }

    private int find(RadioStation item){
        for (int i = 0; i < tail + 1; i++) {
            // Matches on the id field, so two objects for the same station count as one entry.
            if(queue[i].id == item.id)
                return i;
        }
        return -1;
    }

    private RadioStation getTail(){
        return queue[tail];
    }

    private boolean isFull() {
        return size == maxSize;
    }

    private boolean isEmpty() {
        return size == 0;
    }

    public int getSize() {
        return size;
    }
}
