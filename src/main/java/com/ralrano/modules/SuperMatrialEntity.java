package com.ralrano.modules;

import java.io.Serializable;

/**
 * A library material picked for a chapter: its kind (0 video, 1 pdf, 2 plan task, 3 light app), its
 * id and the list row JSON it was picked from.
 */
public class SuperMatrialEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private int matrialType;
    private String matrialId;
    private String matrialJson;

    public int getMatrialType() {
        return matrialType;
    }

    public void setMatrialType(int matrialType) {
        this.matrialType = matrialType;
    }

    public String getMatrialId() {
        return matrialId;
    }

    public void setMatrialId(String matrialId) {
        this.matrialId = matrialId;
    }

    public String getMatrialJson() {
        return matrialJson;
    }

    public void setMatrialJson(String matrialJson) {
        this.matrialJson = matrialJson;
    }
}
