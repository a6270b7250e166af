/*
 * Stores a set of words in a character trie whose branches come from keyboard keys, and answers
 * suggestion queries over it. loadNodesByKeys fills roots, whose key set is the alphabet that
 * pattern matching, prefix listing and removal loop over. add with a key list stores that list, so
 * every node insert creates starts with one child per key. Stored words are marked by terminal
 * flags, and wordCount counts distinct marked words. keysWithPrefix walks to the prefix node and
 * gathers at most four words depth-first; iteration reuses it with an empty prefix.
 */
package com.bravarex.nikokeyboard.Suggestion;

import android.inputmethodservice.Keyboard;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class TrieSET implements Iterable<String> { //可迭代

    /**
     * Each node maps the next character to its child node, and terminal marks the end of a stored
     * word.
     */
    private static class TrieNode {
        private HashMap<Character,TrieNode> children = new HashMap<>(); //使用哈希表存储点分支
        private char letter;
        private boolean terminal;

        static boolean isTerminal(TrieNode t){
            return t.terminal;
        }
        static HashMap<Character,TrieNode> getChildren(TrieNode t){
            return t.children;
        }
        static char getLetter(TrieNode t){
            return t.letter;
        }
        static void setTerminal(TrieNode t,boolean terminal){
            t.terminal = terminal;
        }
        static void setLetter(TrieNode t,char letter){
            t.letter = letter;
        }
    }

    // One node per keyboard key; its key set is the alphabet used to walk the branches.
    private HashMap<Character, TrieNode> roots = new HashMap<>();
    // 根节点
    private TrieNode root;

    // 单词总数
    private int wordCount;
    /**
     * Set by the two-argument add and read by insert whenever it creates a node.
     */
    private List<Keyboard.Key> keyList;

    /**
     * Walks the word one character per level, creating any missing node and storing each returned
     * child back under its character, so the whole path exists afterwards. At index == length the
     * node is marked, and wordCount rises only if it was not marked yet, so adding "cat" twice
     * leaves size at 1.
     */
    private TrieNode insert(TrieNode t, String word, int index) {

        if (t == null) {
            t = new TrieNode();
            // A new node gets a fresh child for every key in keyList; with keyList null it starts
            // with no children.
            addChildren(keyList,t);

        }
        if (index == word.length()) {

            if (!TrieNode.isTerminal(t)) wordCount++;
            TrieNode.setTerminal(t,true);

        } else {

            char c = word.charAt(index);
            TrieNode n = insert(TrieNode.getChildren(t).get(c), word, index + 1);
            TrieNode.getChildren(t).put(c, n);
        }
        return t;
    }
    /**
     * Returns only words whose length equals the pattern's, because current's length doubles as
     * the pattern position. Each branch appends one character and deletes it on return, so sibling
     * branches see the same prefix. A missing child ends that branch, so "c.t" with keys a and o
     * yields only those of "cat" and "cot" that are stored.
     */
    private void collectMatches(TrieNode t, StringBuilder current, String word,Queue<String> ret) {
        if (t == null) {
            return;
        }

        int i = current.length();

        if (i == word.length() && TrieNode.isTerminal(t)) {
            ret.add(current.toString());
        }

        if (i == word.length())
            return;

        char c = word.charAt(i);


        // '.' matches any single keyboard character
        if (c == '.') {

            // Iterating over a copy lets the loop remove entries without changing roots itself.
            HashMap<Character, TrieNode> _roots = new HashMap<>(this.roots);
            Iterator<Map.Entry<Character,TrieNode>> it = _roots.entrySet().iterator();

            while(it.hasNext()){

                char nextChar = it.next().getKey();

                current.append(nextChar);

                collectMatches(TrieNode.getChildren(t).get(nextChar), current, word, ret);

                current.deleteCharAt(current.length() - 1);

                it.remove();
            }
        } else {
            current.append(c);
            collectMatches(TrieNode.getChildren(t).get(c), current, word, ret);
            current.deleteCharAt(current.length() - 1);
        }
    }
    /**
     * Depth-first gathering of marked words under t: the node itself first, then its children in
     * the iteration order of the letters in roots. Checking the size on entry, with at most one
     * add per call, keeps ret at four entries or fewer.
     */
    private void collectKeys(TrieNode t, StringBuilder current, Queue<String> ret) {
        if (t == null) {
            return;
        }
        // stop once four suggestions have been collected
        if (ret.size() == 4){
            return;
        }

        if (TrieNode.isTerminal(t)) {
            ret.add(current.toString());
        }
        HashMap<Character, TrieNode> _roots = new HashMap<>(this.roots);
        Iterator<Map.Entry<Character,TrieNode>> it = _roots.entrySet().iterator();
        while (it.hasNext()) {

            char nextChar = it.next().getKey();
            current.append(String.valueOf(nextChar));

            TrieNode child = TrieNode.getChildren(t).get(nextChar);
            // Each child gets its own copy of current, so later edits to current here cannot
            // change the text the child records.
            collectKeys(child, new StringBuilder(current), ret);
            current.deleteCharAt(current.length()-1);

            it.remove();

        }

    }

    // Unmarks the word; returns null when the node is neither a word end nor has any children.
    private TrieNode remove(TrieNode t, String word, int index) {

        if (t == null) {
            return null;
        }

        // Reaching the end unmarks the node; wordCount drops only if it was marked, so deleting an
        // absent word leaves size unchanged.
        if (index == word.length()) {

            if (TrieNode.isTerminal(t)) wordCount--;
            TrieNode.setTerminal(t,false);

        } else {
            char c = word.charAt(index);
            remove(TrieNode.getChildren(t).get(c), word, index + 1);
        }

        if (TrieNode.isTerminal(t)) return t;

        // Only children stored under letters that are in roots count here; with roots empty, any
        // unmarked node is reported as removable (null).
        HashMap<Character, TrieNode> _roots = new HashMap<>(this.roots);
        Iterator<Map.Entry<Character,TrieNode>> it = _roots.entrySet().iterator();
        while (it.hasNext()) {

            char nextChar = it.next().getKey();

            TrieNode n = TrieNode.getChildren(t).get(nextChar);

            if (n != null) return t;

            it.remove();

        }

        return null;
    }
    /**
     * Follows the word's characters from t, returning t itself for an empty word and null as soon
     * as a character has no child.
     */
    private TrieNode findNode(TrieNode t, String word, int index) {
        if (t == null) {
            return null;
        }
        if (index == word.length()) {
            return t;
        }
        char c = word.charAt(index);
        return findNode(TrieNode.getChildren(t).get(c), word, index + 1);
    }

    /**
     * A later key whose first code casts to the same char replaces the earlier child under that
     * letter.
     */
    private void addChildren(List<Keyboard.Key> keys, TrieNode parent){
        if (keys == null) return;
        for (Keyboard.Key k:keys){
            TrieNode t = new TrieNode();
            TrieNode.setLetter(t,(char)k.codes[0]);
            TrieNode.getChildren(parent).put(TrieNode.getLetter(t),t);
        }
    }

    /**
     * Uses the key list stored by the last two-argument add; before any such call, new nodes get
     * no children.
     */
    public void add(String key) {

        root = insert(root, key, 0);
    }

    //输入点分支以添加
    public void add(String key, List<Keyboard.Key> keyList) {
        // The stored list applies to every node insert creates from now on, including those from
        // later single-argument adds.
        this.keyList = keyList;
        root = insert(root, key, 0);
    }
    public void delete(String key) {

        // remove can return null for the root, which leaves root null; the next add then builds a
        // new root.
        root = remove(root, key, 0);
    }

    @Override
    @NonNull
    public Iterator<String> iterator() {
        // Because collectKeys stops at four words, iteration yields at most four stored words, not
        // the whole set.
        return keysWithPrefix("").iterator();
    }


    /**
     * Each '.' in the pattern matches any letter in roots, and every other character must match
     * exactly.
     */
    public Iterable<String> keysThatMatch(String pattern) {

        Queue<String> ret = new LinkedList<>();

        StringBuilder sb = new StringBuilder();

        collectMatches(root, sb, pattern, ret);

        return ret;
    }

    public Iterable<String> keysWithPrefix(String prefix) {

        Queue<String> ret = new LinkedList<>();

        // Returns nothing at once when the first letter is not in the keyboard alphabet; an empty
        // prefix skips this check and lists from root.
        if (!prefix.isEmpty()) {
            char a = prefix.charAt(0);


            if (!roots.containsKey(a)){
                return ret;
            }
        }

        // A missing path, or a null root before any add, gives null, and collectKeys then returns
        // no results.
        TrieNode t = findNode(root, prefix, 0);

        // The builder starts with the prefix, so collected entries are whole words, not suffixes.
        collectKeys(t, new StringBuilder(prefix), ret);

        return ret;
    }
    /**
     * Each key becomes a root entry with its own full set of child nodes, one per key, and only
     * the key set of roots is read elsewhere. Until this runs, roots is empty, so queries with a
     * non-empty prefix return nothing and '.' matches nothing.
     */
    public void loadNodesByKeys(List<Keyboard.Key> keys) {
        if (keys == null) return;

        for (Keyboard.Key k:keys){

            TrieNode t = new TrieNode();

            TrieNode.setLetter(t,(char)k.codes[0]);

            addChildren(keys,t);
            roots.put(TrieNode.getLetter(t),t);
        }
    }


    /**
     * Number of distinct marked words, raised by insert and lowered by remove.
     */
    public int size() {
        return wordCount;
    }

}
