/*
 * Returns the Hibernate Session behind the container-injected EntityManager, so callers work in
 * the current transaction's session.
 */
package com.af.v4.system.restful.transaction;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.springframework.stereotype.Component;

/**
 * 当前事务的Hibernate Session
 */
@Component
public class SessionPool {
    @PersistenceContext
    private EntityManager entityManager;

    public Session getSession() {
        return entityManager.unwrap(Session.class);
    }
}
