package com.talnolio.ls.commons;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.avaje.ebeaninternal.api.SpiEbeanServer;
import com.avaje.ebeaninternal.server.deploy.BeanDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Yaml;

/**
 * Database helpers for loading fixture data.
 */
public class DatabaseUtil {

    private static final Logger log = LoggerFactory.getLogger(DatabaseUtil.class);

    /**
     * Loads a YAML classpath resource (as Play's YAML fixtures: a list of typed entities, or a map
     * whose values are such lists) and saves its entities with Ebean in one transaction. Entities
     * usually carry their ids, so afterwards the id sequences of the saved types are moved past
     * the largest id (this takes effect when it runs before Ebean hands out ids for those types,
     * as when fixtures are loaded into empty tables at start).
     */
    @SuppressWarnings("unchecked")
    public static void loadYamlFile(String resource) {
        Object data = Yaml.load(resource);
        Collection<Object> groups = data instanceof Map ? ((Map<Object, Object>) data).values() : Collections.singletonList(data);
        Set<Class<?>> types = new LinkedHashSet<Class<?>>();
        int count = 0;
        Ebean.beginTransaction();
        try {
            for (Object group : groups) {
                Collection<Object> entities = group instanceof Collection ? (Collection<Object>) group : Collections.singletonList(group);
                for (Object entity : entities) {
                    if (entity != null) {
                        Ebean.save(entity);
                        types.add(entity.getClass());
                        count++;
                    }
                }
            }
            Ebean.commitTransaction();
        } finally {
            Ebean.endTransaction();
        }
        for (Class<?> type : types) {
            restartSequence(type);
        }
        log.info("Loaded {} entities from {}", count, resource);
    }

    private static void restartSequence(Class<?> type) {
        BeanDescriptor<?> descriptor = ((SpiEbeanServer) Ebean.getServer(null)).getBeanDescriptor(type);
        if (descriptor == null || descriptor.getSequenceName() == null) {
            return;
        }
        SqlRow row = Ebean.createSqlQuery("SELECT MAX(id) AS max_id FROM " + descriptor.getBaseTable()).findUnique();
        Long maxId = row == null ? null : row.getLong("max_id");
        if (maxId != null) {
            Ebean.createSqlUpdate("ALTER SEQUENCE " + descriptor.getSequenceName() + " RESTART WITH :next")
                    .setParameter("next", maxId + 1)
                    .execute();
        }
    }
}
