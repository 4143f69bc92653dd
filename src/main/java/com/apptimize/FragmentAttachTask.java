/*
 * Runnable that adds a child event record to the root node when it runs, using the owning
 * tracker's session. The record is built from the fragment's class and its position. All fields
 * are final and set at construction, so the record reflects the fragment and position captured
 * then, not any later state.
 */
package com.apptimize;

class FragmentAttachTask implements Runnable {
    /**
     * Method name given to the record factory; it is decoded once, when the class loads.
     */
    private static final String methodName = decode("");
    final FragmentTracker outer;
    final Object fragment;
    final int pos;
    final ComponentNode rootNode;

    FragmentAttachTask(FragmentTracker tracker, Object fragment, int pos, ComponentNode rootNode) {
        this.outer = tracker;
        this.fragment = fragment;
        this.pos = pos;
        this.rootNode = rootNode;
    }

    @Override
    public void run() {
        this.rootNode.addChild(EventRecordFactory.create(methodName, this.fragment.getClass(), null, Integer.valueOf(this.pos)), this.outer.owner.session);
    }

    // Undoes the XOR masking applied to the string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Each character is XORed with a mask chosen by its index mod 5, so the five masks
            // repeat along the string. XOR is its own inverse.
            switch (i % 5) {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 88;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 35;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one canonical instance.
        return new String(chars).intern();
    }
}
