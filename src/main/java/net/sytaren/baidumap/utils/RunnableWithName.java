/*
 * A Runnable that carries a name so different runnables can be told apart; subclasses supply
 * run().
 */
package net.sytaren.baidumap.utils;

/**
 * <desc> 自定义一个Runnable，用于区分各个不同用处的Runnable</desc>
 */
public abstract class RunnableWithName implements Runnable {

    private String mName;

    public RunnableWithName(String name){
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
