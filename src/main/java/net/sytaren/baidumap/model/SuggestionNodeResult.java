/*
 * Holds one page of suggestion nodes next to all nodes gathered so far, plus the current and total
 * page numbers. Both lists start empty and the setters replace them by reference.
 */
package net.sytaren.baidumap.model;

import java.util.ArrayList;

public class SuggestionNodeResult {

    private ArrayList<SuggestionNode> currentNodeList=new ArrayList<SuggestionNode>();
    private ArrayList<SuggestionNode> allNodeList =new ArrayList<>();
    private int currentPage;
    private int allPage;

    public ArrayList<SuggestionNode> getCurrentNodeList() {
        return currentNodeList;
    }

    /**
     * Keeps the caller's list itself, so a later clear() also empties that caller's list; storing
     * null makes clear and toString throw.
     */
    public void setCurrentNodeList(ArrayList<SuggestionNode> currentNodeList) {
        this.currentNodeList = currentNodeList;
    }

    public ArrayList<SuggestionNode> getAllNodeList() {
        return allNodeList;
    }

    public void setAllNodeList(ArrayList<SuggestionNode> allNodeList) {
        this.allNodeList = allNodeList;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getAllPage() {
        return allPage;
    }

    public void setAllPage(int allPage) {
        this.allPage = allPage;
    }

    /**
     * Empties both lists in place but leaves currentPage and allPage unchanged.
     */
    public void clear(){
        currentNodeList.clear();
        allNodeList.clear();
    }

    /**
     * Prints the current list in full but only the size of the full list.
     */
    @Override
    public String toString() {
        return "SuggestionNodeResult{" +
                "currentNodeList size=" + currentNodeList.size() +
                " ,currentNodeList=" + currentNodeList +
                ", currentPage=" + currentPage +
                ", allPage=" + allPage +
                " ,allSize=" + allNodeList.size() +
                '}';
    }
}
