/*
 * Stores text ranges in a randomized binary search tree ordered by start and then end, where each
 * node also caches its subtree size and the largest end found beneath it. Insertion and deletion
 * pick the tree's shape with coin flips weighted by subtree sizes. Every path that changes a child
 * link calls fix on the way back up, which keeps both cached values correct. The cached max lets
 * the intersection queries skip a left subtree whose ranges all end before the query starts. Equal
 * ranges replace each other, so the tree holds at most one range per start and end pair.
 */
package com.midavel.android.posting_form.richedit;

import com.googlecode.totallylazy.Option;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Interval may be any TextRange subtype, but lookups compare only start and end, so a plain
 * TextRange with the same bounds finds a stored range.
 */
public class IntervalTree<Interval extends TextRange> {
    /**
     * Null when the tree is empty; every public operation starts its walk here.
     */
    private Node root;

    public IntervalTree() {}

    /**
     * Each range goes through add in iteration order, so a later range with the same bounds
     * replaces an earlier one.
     */
    public IntervalTree(Iterable<Interval> intervals) {
        for (Interval interval : intervals) {
            add(interval);
        }
    }

    public boolean contains(Interval interval) {
        return find(root, interval) != null;
    }

    public Option<Interval> find(TextRange interval) {
        return Option.option(find(root, interval));
    }

    /**
     * Walks down one path by compareTo and returns the stored range with the same start and end,
     * or null; the cost follows the tree height.
     */
    private Interval find(Node x, TextRange interval) {
        final Interval result;

        if (x == null) {
            result = null;
        } else {
            final int cmp = interval.compareTo(x.interval);

            if (cmp < 0) {
                result = find(x.left, interval);
            } else if (cmp > 0) {
                result = find(x.right, interval);
            } else {
                result = x.interval;
            }
        }

        return result;
    }

    /**
     * Removing an equal range first keeps keys unique, because compareTo ignores subclass fields
     * and the insert paths send a compare result of zero to the right, where the duplicate would
     * stay beside the old range.
     */
    public void add(Interval interval) {
        if (contains(interval)) {
            remove(interval);
        }

        root = randomizedInsert(root, interval);
    }

    /**
     * For a subtree of n nodes, the new range becomes that subtree's root when Math.random() * n <
     * 1, which happens with chance 1/n; with n = 4, the random value lies in [0, 4) and falls
     * below 1 one time in four.
     */
    private Node randomizedInsert(Node x, Interval interval) {
        if (x == null) {
            x = new Node(interval);
        } else if (Math.random() * size(x) < 1.0) {
            x = rootInsert(x, interval);
        } else {
            final int cmp = interval.compareTo(x.interval);

            if (cmp < 0) {
                x.left = randomizedInsert(x.left, interval);
            } else {
                x.right = randomizedInsert(x.right, interval);
            }

            // A child link changed, so this node's size and max must be recomputed after the
            // recursive call returns.
            fix(x);
        }

        return x;
    }

    /**
     * Inserts the range at a leaf and then rotates it up one level on each return, so it ends as
     * the root of this subtree; the rotations recompute the cached fields.
     */
    private Node rootInsert(Node x, Interval interval) {
        final Node result;

        if (x == null) {
            result = new Node(interval);
        } else {
            final int cmp = interval.compareTo(x.interval);

            if (cmp < 0) {
                x.left = rootInsert(x.left, interval);

                result = rotR(x);
            } else {
                x.right = rootInsert(x.right, interval);

                result = rotL(x);
            }
        }

        return result;
    }

    /**
     * Every range in a must sort before every range in b. The root is taken from a with chance
     * size(a)/(size(a)+size(b)), so sizes 3 and 1 give a's root three times in four.
     */
    private Node joinLR(Node a, Node b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        } else {
            if (Math.random() * (size(a) + size(b)) < size(a)) {
                a.right = joinLR(a.right, b);
                fix(a);

                return a;
            } else {
                b.left = joinLR(a, b.left);
                fix(b);

                return b;
            }
        }
    }

    /**
     * The stored range is looked up before unlinking so it can be returned; the result is null
     * when no equal range exists.
     */
    public Interval remove(Interval interval) {
        final Interval result = find(root, interval);

        root = remove(root, interval);

        return result;
    }

    private Node remove(Node h, Interval interval) {
        final Node result;

        if (h == null) {
            result = null;
        } else {
            final int cmp = interval.compareTo(h.interval);

            if (cmp < 0) {
                h.left = remove(h.left, interval);
            } else if (cmp > 0) {
                h.right = remove(h.right, interval);
            } else {
                // The matched node is dropped by joining its two children in its place, and the
                // result is null when both children are null.
                h = joinLR(h.left, h.right);
            }

            // fix ignores null, so removing a leaf needs no update at this level.
            fix(h);
            result = h;
        }

        return result;
    }

    /**
     * The list is filled in preorder (node, then left, then right), not in sorted order.
     */
    public Iterable<Interval> collectIntervals() {
        final Collection<Interval> intervals = new LinkedList<>();

        collectIntervals(root, intervals);

        return intervals;
    }

    private void collectIntervals(Node x, Collection<Interval> intervals) {
        if (x != null) {
            intervals.add(x.interval);

            collectIntervals(x.left, intervals);
            collectIntervals(x.right, intervals);
        }
    }

    public Option<Interval> findIntersection(TextRange interval) {
        return findIntersection(root, interval);
    }

    /**
     * Follows one path: when the left child's max end is below the query start, no range on the
     * left can reach the query, so the walk goes right, and otherwise it goes left. It returns the
     * first hit it meets.
     */
    private Option<Interval> findIntersection(Node x, TextRange interval) {
        final Option<Interval> result;

        while (true) {
            if (x == null) {
                result = Option.none();

                break;
            } else if (interval.intersects(x.interval)) {
                result = Option.some(x.interval);

                break;
            } else if (x.left == null) {
                x = x.right;
            } else if (x.left.max < interval.start) {
                x = x.right;
            } else {
                x = x.left;
            }
        }

        return result;
    }

    public Iterable<Interval> findIntersections(TextRange interval) {
        final LinkedList<Interval> list = new LinkedList<>();

        findIntersections(root, interval, list);

        return list;
    }

    /**
     * Adds each intersecting range it visits to list and returns whether this subtree added any.
     * The left subtree is searched only when its max end reaches the query start, and the right
     * one only when the left search found something or was skipped.
     */
    private boolean findIntersections(Node x, TextRange interval, LinkedList<Interval> list) {
        boolean found = false;
        boolean foundHere = false;
        boolean foundLeft = false;
        boolean foundRight = false;

        if (x != null) {
            if (interval.intersects(x.interval)) {
                list.add(x.interval);

                foundHere = true;
            }

            if (x.left != null && x.left.max >= interval.start) {
                foundLeft = findIntersections(x.left, interval, list);
            }

            if (foundLeft || x.left == null || x.left.max < interval.start) {
                foundRight = findIntersections(x.right, interval, list);
            }

            found = foundHere || foundLeft || foundRight;
        }

        return found;
    }

    public int size() {
        return size(root);
    }

    /**
     * N counts the nodes in the subtree, x included.
     */
    private int size(Node x) {
        return x == null ? 0 : x.N;
    }

    public int height() {
        return height(root);
    }

    /**
     * Computed by a full traversal on each call, since no height is cached.
     */
    private int height(Node x) {
        return x == null ? 0 : Math.max(height(x.left), height(x.right))+1;
    }

    /**
     * Both values read the children's cached fields, so callers must fix a child before its
     * parent.
     */
    private void fix(Node x) {
        if (x != null) {
            x.N = size(x.left) + 1 + size(x.right);
            x.max = max3(x.interval.end, max(x.left), max(x.right));
        }
    }

    /**
     * Integer.MIN_VALUE stands for an absent child, so it can never win in max3.
     */
    private int max(Node x) {
        return x == null ? Integer.MIN_VALUE : x.max;
    }

    private int max3(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }

    /**
     * Lifts the left child above h; h is fixed first because x now holds h as a child and reads
     * its fields.
     */
    private Node rotR(Node h) {
        final Node x = h.left;

        h.left = x.right;
        x.right = h;

        fix(h);
        fix(x);

        return x;
    }

    /**
     * Mirror of rotR: lifts the right child above h, fixing h before x for the same reason.
     */
    private Node rotL(Node h) {
        final Node x = h.right;

        h.right = x.left;
        x.left = h;

        fix(h);
        fix(x);

        return x;
    }

    public boolean check() {
        return checkCount() && checkMax();
    }

    private boolean checkCount() {
        return checkCount(root);
    }

    /**
     * Recomputes each node's size from its children and compares it with the cached N, in every
     * subtree.
     */
    private boolean checkCount(Node x) {
        return x == null || (
                checkCount(x.left) &&
                checkCount(x.right) &&
                x.N == size(x.left) + 1 + size(x.right)
        );
    }

    private boolean checkMax() {
        return checkMax(root);
    }

    private boolean checkMax(Node x) {
        return x == null ||
               x.max == max3(x.interval.end, max(x.left), max(x.right));
    }

    /**
     * N and max hold subtree values and are correct only after fix has run on this node; a new
     * node starts as a leaf with size 1 and its own end.
     */
    private class Node {
        public       Node     left;
        public       Node     right;
        public final Interval interval;
        public       int      N;
        public       int      max;

        Node(Interval interval) {
            this.interval = interval;
            this.N        = 1;
            this.max      = interval.end;
        }
    }
}
