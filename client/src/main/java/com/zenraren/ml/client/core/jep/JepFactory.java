package com.zenraren.ml.client.core.jep;

import jep.Jep;
import jep.JepException;
import jep.SharedInterpreter;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Factory class to create new {@link Jep} objects and return them wrapped as {@link PooledObject}
 */
public class JepFactory extends BasePooledObjectFactory<Jep> {

    @Override
    public Jep create() throws JepException {
        return new SharedInterpreter();
    }

    @Override
    public PooledObject<Jep> wrap(Jep jep) {
        return new DefaultPooledObject<>(jep);
    }

    /**
     * Commons-pool calls this when it drops an interpreter, so a returned one stays open for the
     * next borrower.
     */
    @Override
    public void destroyObject(PooledObject<Jep> pooledObject) throws JepException {
        pooledObject.getObject().close();
    }

}
