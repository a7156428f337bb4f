/*
 * Holds a fixed target for one shape: a tid and uid pair plus optional rotation, flip flags and
 * fill, where only fill can change after construction.
 */
package com.solmeno.transform.mermaid.mapping.shapes;

public class NodeMapping extends Mapping{
    /**
     * For stencil-backed entries ShapeMappingManager puts the stencil id here and leaves uid null.
     */
    private String tid;
    private String uid ;
    private int rotation;
    private boolean flipY = false;
    private boolean flipX = false;
    private String fill;

    /**
     * Leaves rotation at 0, both flips false and fill null.
     */
    public  NodeMapping(String tid,String uid)
    {
    this.tid = tid;
    this.uid = uid;
    }

    /**
     * Leaves both flips false and fill null.
     */
    public NodeMapping(String tid, String uid, int rotation){
        this.tid = tid;
        this.uid = uid;
        this.rotation = rotation;
    }


    public NodeMapping(String tid, String uid, int rotation, boolean flipY, boolean flipX, String fill) {
        this.tid = tid;
        this.uid = uid;
        this.rotation = rotation;
        this.flipY = flipY;
        this.flipX = flipX;
        this.fill = fill;
    }

    public String getTid() {
        return tid;
    }

    public String getUid() {
        return uid;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isFlipY() {
        return flipY;
    }

    public boolean isFlipX() {
        return flipX;
    }

    public String getFill() {
        return fill;
    }



    public void setFill(String fill) {
        this.fill = fill;
    }

}
