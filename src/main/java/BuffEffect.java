/*
 * Plays a looping or counted sprite animation for one action. Each frame it is drawn either at a
 * fixed world position shifted by the camera or at an offset from an anchor the caller passes in.
 * draw advances the two-entry timer array through the sprite's applyAnimTimes, and isFinished
 * reads it back to detect a completed cycle, which uses up one repeat. The class also holds a
 * static stable merge sort for Object arrays, ordered by a SortComparator through one scratch
 * buffer.
 */
import javax.microedition.lcdui.Graphics;

public class BuffEffect {
    /**
     * Animation timers advanced by the sprite's applyAnimTimes; both zero marks the end of a
     * cycle.
     */
    private short[] timers;
    private short spriteId;
    private short frame;
    private int posX;
    private int posY;
    /**
     * When true the effect is drawn at posX/posY in world space minus the camera; otherwise it is
     * drawn at the caller's anchor plus offsetX/offsetY.
     */
    private boolean followCamera;
    private int actionId;
    private int offsetX;
    private int offsetY;
    /**
     * Cycles left to play: 0 means expired, and -1 repeats forever.
     */
    private int repeatCount;

    public BuffEffect(
            short spriteId,
            short frame,
            int posX,
            int posY,
            int offsetX,
            int offsetY,
            boolean followCamera,
            int repeatCount,
            int actionId) {
        this.timers = new short[2];
        this.spriteId = 0;
        this.frame = 0;
        this.posX = -100;
        this.posY = -100;
        this.actionId = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.spriteId = spriteId;
        this.frame = frame;
        this.resetTimers();
        this.posX = posX;
        this.posY = posY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.followCamera = followCamera;
        this.repeatCount = repeatCount;
        this.actionId = actionId;
    }

    /**
     * Returns true once no cycles are left, telling the caller to drop the effect. Only actionId
     * 100 draws or advances; any other id keeps the effect alive without drawing it. Example: with
     * repeatCount 2 it returns true on the frame its second cycle completes.
     */
    public final boolean draw(Graphics g, int x, int y, int unused) {
        if (this.repeatCount == 0) {
            return true;
        }
        boolean expired = false;
        if (this.actionId == 100) {
            if (this.followCamera) {
                Game.spriteFrames[this.spriteId].draw(g, this.frame, this.timers[0], this.posX - Game.cameraX, this.posY - Game.cameraY,
                        false);
            } else {
                Game.spriteFrames[this.spriteId].draw(g, this.frame, this.timers[0], x + this.offsetX, y + this.offsetY, false);

            }
            // Timers advance after drawing, so the frame drawn is the one that was current before
            // this tick.
            Game.spriteFrames[this.spriteId].applyAnimTimes(this.frame, this.timers);
            if (this.isFinished()) {
                // A count of -1 is never decremented, so such an effect never expires here.
                if (this.repeatCount != -1) {
                    this.repeatCount--;
                }
                if (this.repeatCount == 0) {
                    expired = true;
                }
            }
        }
        return expired;
    }

    private void resetTimers() {
        this.timers[0] = this.timers[1] = 0;
    }

    public final boolean isFinished() {
        return this.timers[0] == 0 && this.timers[1] == 0;
    }

    /**
     * Only the sprite, frame, count and position are reset; x, y, followCamera and actionId are
     * ignored.
     */
    public final void reset(final short spriteId, final short frame, final int x, final int y, final boolean followCamera,
            final int repeatCount) {
        this.spriteId = spriteId;
        this.frame = frame;
        this.resetTimers();
        this.posX = 0;
        this.posY = 0;
        this.followCamera = false;
        this.repeatCount = repeatCount;
    }

    private BuffEffect() {}

    /**
     * Sorts in place and keeps equal items in order. One scratch buffer the length of the array is
     * shared by every recursive merge.
     */
    public static void sort(final Object[] array, final SortComparator sortComparator) {
        mergeSort(array, 0, array.length, sortComparator, new Object[array.length]);
    }

    // Stable merge sort over [start, end), merging through scratch
    private static void mergeSort(final Object[] array, final int start, final int end, final SortComparator sortComparator,
            final Object[] scratch) {
        final int length;
        if ((length = end - start) <= 1) {
            return;
        }
        final int mid = start + length / 2;
        mergeSort(array, start, mid, sortComparator, scratch);
        mergeSort(array, mid, end, sortComparator, scratch);
        // Both halves are already sorted, so if the last left item is not above the first right
        // item the whole range is in order and the merge is skipped.
        if (sortComparator.compare(array[mid - 1], array[mid]) <= 0) {
            return;
        }
        int j = 0;
        int left = start;
        int right = mid;
        while (left < mid && right < end) {
            // Ties take the left element, which keeps equal items in their original order.
            // Example: for [3 | 1, 2], 3 is compared with 1 and then 2, so 1 and 2 are emitted and
            // the leftover 3 is copied after them, giving 1, 2, 3.
            if (sortComparator.compare(array[left], array[right]) <= 0) {
                scratch[j] = array[left];
                ++left;
            } else {
                scratch[j] = array[right];
                ++right;
            }
            ++j;
        }
        // Only one of these two copies has anything left to move; the other copies zero elements.
        System.arraycopy(array, left, scratch, j, mid - left);
        System.arraycopy(array, right, scratch, j, end - right);
        // Scratch is filled from index 0, so it is copied back starting at start.
        System.arraycopy(scratch, 0, array, start, length);
    }
}
