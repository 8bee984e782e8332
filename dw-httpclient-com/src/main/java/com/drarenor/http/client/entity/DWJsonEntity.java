/*
 * Serialises any object to JSON with the shared Gson and sends it as an application/json string
 * entity.
 */
package com.drarenor.http.client.entity;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 
 * 转成Json格式的HttpEntity，默认使用'UTF-8'编码
 */
public class DWJsonEntity extends StringEntity {

    public DWJsonEntity(Object entityObject) throws UnsupportedEncodingException {
        super(toJson(entityObject), ContentType.APPLICATION_JSON);
    }

    /**
     * Static because it runs inside the super() argument, before the instance exists.
     */
    private static String toJson(Object entityObject) {
        Gson gson = DWGsonProvider.getGson();
        return gson.toJson(entityObject);
    }

}
