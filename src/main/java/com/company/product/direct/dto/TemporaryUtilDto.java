package com.company.product.direct.dto;

/**
 * What the data section of a call holds, as worked out once before its parameters are bound.
 */
public class TemporaryUtilDto {

    private final boolean jsonObjectInput;
    private final boolean jsonArrayInput;
    private final String[] arrayStr;
    private final int parameterCount;

    /**
     * Immutable apart from the array, which is kept as passed, not copied; changes to it show
     * through getArrayStr.
     */
    public TemporaryUtilDto(boolean jsonObjectInput, boolean jsonArrayInput, String[] arrayStr, int parameterCount) {
        this.jsonObjectInput = jsonObjectInput;
        this.jsonArrayInput = jsonArrayInput;
        this.arrayStr = arrayStr;
        this.parameterCount = parameterCount;
    }

    public boolean isJsonObjectInput() {
        return jsonObjectInput;
    }

    public boolean isJsonArrayInput() {
        return jsonArrayInput;
    }

    public String[] getArrayStr() {
        return arrayStr;
    }

    public int getParameterCount() {
        return parameterCount;
    }
}
