/*
 * Turns JSON into a DWHttpRetryCondition by mapping its "alias" member to a concrete class and
 * letting Gson fill that class. The alias map is built on the first deserialize by scanning the
 * com.drarenor packages for classes assignable to DWHttpRetryCondition. Each class is keyed by
 * DWHttpRetryCondition.getAlias, and later calls reuse the map.
 */
package com.drarenor.http.serializer;

import com.drarenor.http.client.condition.DWHttpRetryCondition;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Reads a retry condition as the class whose alias is its "alias" member. The concrete conditions
 * under com.drarenor are found once, on first use.
 */
public class DWHttpRetryConditionDeserializer implements JsonDeserializer<DWHttpRetryCondition> {

    /**
     * Null until the first lookup, then kept for the life of this instance, so each instance scans
     * the classpath once.
     */
    private Map<String, Class<? extends DWHttpRetryCondition>> conditionTypes;

    /**
     * An alias that no condition has, or none, fails with its name.
     */
    @Override
    public DWHttpRetryCondition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement aliasElement = json.getAsJsonObject().get("alias");
        String alias = (aliasElement == null || aliasElement.isJsonNull()) ? null : aliasElement.getAsString();
        Class<? extends DWHttpRetryCondition> conditionClass = (alias == null) ? null : getConditionTypes().get(alias);
        if (conditionClass == null) {
            throw new JsonParseException(String.format("retry condition alias [%s] is not found!", alias));
        }
        return context.deserialize(json, conditionClass);
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Class<? extends DWHttpRetryCondition>> getConditionTypes() {
        if (conditionTypes == null) {
            // false turns off the default annotation filters, so only the assignable-type filter
            // added next selects candidates, and the scanner yields independent concrete classes.
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AssignableTypeFilter(DWHttpRetryCondition.class));
            Map<String, Class<? extends DWHttpRetryCondition>> types = new HashMap<>();
            for (BeanDefinition candidate : scanner.findCandidateComponents("com.drarenor")) {
                Class<? extends DWHttpRetryCondition> conditionClass = (Class<? extends DWHttpRetryCondition>) ClassUtils.resolveClassName(candidate.getBeanClassName(), null);
                // If two classes share an alias, the one scanned later replaces the earlier one.
                types.put(DWHttpRetryCondition.getAlias(conditionClass), conditionClass);
            }
            // Assigned only after the map is filled, so a scan that throws leaves the field null
            // and the next call scans again.
            conditionTypes = types;
        }
        return conditionTypes;
    }
}
