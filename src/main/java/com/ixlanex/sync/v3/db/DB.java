/*
 * Runs persistence work through one static JPA EntityManagerFactory and allows at most one open
 * transaction at a time across the JVM. A caller passes a label and a callback to transaction.
 * before opens an EntityManager and begins the transaction, the callback runs, and after commits
 * and closes. On any exception, handle rolls back, closes and rethrows the exception wrapped. The
 * static entityManager, transaction and currentLabel fields are set only between before and close,
 * and entityManager() exposes them to code running inside the callback. If the rollback itself
 * fails, the factory is rebuilt and dump logs each entity table through a separate factory.
 */
package com.ixlanex.sync.v3.db;

import com.ixlanex.sync.manager.UserPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DB
    {
    private static final Logger LOGGER = LoggerFactory.getLogger(DB.class);

    /**
     * Entity simple names queried by dump, listed in the order their tables appear in the log.
     */
    private static final String[] TABLE_NAMES =
            {
            DBApp.class.getSimpleName(),
            DBAccount.class.getSimpleName(),
            DBSync.class.getSimpleName(),
            DBTree.class.getSimpleName(),
            DBElement.class.getSimpleName(),
            DBChange.class.getSimpleName(),
            DBError.class.getSimpleName(),
            DBLog.class.getSimpleName(),
            };

    /**
     * getDeclaredFields returns fields in no guaranteed order, so dump sorts them by name to keep
     * each row's output stable.
     */
    private static final Comparator<Field> SORT_BY_FIELD_NAME = new Comparator<Field>()
        {
        @Override
        public int compare(final Field a, final Field b)
            {
            return a.getName().compareTo(b.getName());
            }
        };

    /**
     * Shared by every transaction. Only newFactory replaces it, which runs in the static
     * initializer and after a failed rollback.
     */
    private static EntityManagerFactory factory;
    /**
     * Non-null exactly while a transaction is open. before uses it as its busy flag and close
     * resets it.
     */
    private static EntityManager entityManager;
    private static EntityTransaction transaction;
    /**
     * Label of the open transaction, kept so that a conflicting before can name both labels in its
     * error.
     */
    private static String currentLabel;

    static
        {
        // The factory is built when the class loads, so a failure here surfaces as an error
        // initializing DB on first use.
        newFactory();
        }

    /**
     * Gives code inside a transaction callback the same manager the callback received. Calling it
     * outside a transaction throws IllegalStateException.
     */
    public static synchronized EntityManager entityManager()
        {
        if (entityManager == null)
            throw new IllegalStateException("not in a transaction");

        return entityManager;
        }

    /**
     * Runs work in a new transaction and commits it. The lock is held for the whole callback, so
     * other threads wait. A nested call on the same thread reenters the lock and fails in before,
     * and that failure then rolls back the outer transaction too.
     */
    public static synchronized void transaction(final String label, final DBRunnable work)
        {
        // before runs outside the try. If it rejects an already open transaction, its
        // IllegalStateException reaches the caller unwrapped and the open transaction is left as
        // it was.
        before(label);

        try
            {
            work.run(entityManager);
            after(label, null);
            }
        catch (final Exception e)
            {
            // handle never returns normally; throwing its result lets the compiler treat this
            // branch as ending.
            throw handle(label, e);
            }
        }

    /**
     * Same as the runnable form, but returns the callback's result, which after also appends to
     * the trace line on success.
     */
    public static synchronized <T> T transaction(final String label, final DBCallable<T> work)
        {
        before(label);

        try
            {
            final T result = work.call(entityManager);
            after(label, result);
            return result;
            }
        catch (final Exception e)
            {
            throw handle(label, e);
            }
        }

    private static synchronized EntityTransaction before(final String label)
        {
        LOGGER.trace("transaction " + label + " enter");

        if (entityManager != null)
            throw new IllegalStateException("transaction already open prev=" + currentLabel + " next=" + label);

        currentLabel = label;
        entityManager = factory.createEntityManager();
        // If getting or beginning the transaction fails, close releases the new manager and clears
        // the fields, so the next call is not rejected as already open.
        try
            {
            transaction = entityManager.getTransaction();
            transaction.begin();
            }
        catch (final RuntimeException e)
            {
            close();
            throw e;
            }

        return transaction;
        }

    private static synchronized void after(final String label, final Object result)
        {
        // The commit is skipped when the callback already ended the transaction. A failing commit
        // propagates to handle, which then rolls back and closes instead of the close below.
        if (transaction.isActive())
            transaction.commit();
        close();

        LOGGER.trace("transaction " + label + " OK" + (result == null ? "" : " " + result));
        }

    /**
     * Rolls back and releases the failed transaction, then throws the original exception wrapped
     * in a RuntimeException. The return type lets callers write throw handle(...).
     */
    private static synchronized RuntimeException handle(final String label, final Exception e)
        {
        LOGGER.error("transaction " + label + " caught", e);

        try
            {
            if (transaction.isActive())
                transaction.rollback();
            close();
            }
        catch (final Exception rollback)
            {
            // A failing rollback or close leads to dropping the manager, rebuilding the factory
            // and logging the stored data. The original exception is still rethrown below.
            LOGGER.error("transaction " + label + " rollback caught", rollback);
            close();
            newFactory();
            dump();
            }

        throw new RuntimeException(e);
        }

    /**
     * Closes the manager if one is open and clears all three transaction fields. A second call
     * finds entityManager null and only clears the fields again.
     */
    private static synchronized void close()
        {
        if (entityManager != null)
            entityManager.close();
        entityManager = null;
        currentLabel = null;
        transaction = null;
        }

    private static synchronized void newFactory()
        {
        // The previous factory is closed before its replacement is built.
        if (factory != null)
            factory.close();

        final String path = UserPreferences.getConfigurationFolder()
                .getAbsolutePath().toString();

        // derby.system.home is set to the user's configuration folder before the persistence unit
        // is created, so the embedded Derby databases are placed under that folder.
        System.getProperties().setProperty("derby.system.home", path);

        factory = Persistence.createEntityManagerFactory("com.ixlanex.sync.db");
        }

    /**
     * Logs every row of each table in TABLE_NAMES with its own factory, manager and transaction,
     * apart from the shared static fields. All three are closed in finally blocks.
     */
    public static synchronized void dump()
        {
        LOGGER.debug("dump");

        final EntityManagerFactory f = Persistence.createEntityManagerFactory("com.ixlanex.sync.db");
        try
            {
            final EntityManager em = f.createEntityManager();
            try
                {
                final EntityTransaction t = em.getTransaction();
                t.begin();
                try
                    {
                    final StringBuilder out = new StringBuilder("dump");

                    for (final String tableName : TABLE_NAMES)
                        {
                        out.append("\n").append(tableName);
                        // Each entity is queried by its simple class name, so the entries in
                        // TABLE_NAMES must match the entity names.
                        for (final Object object : em.createQuery("FROM " + tableName).getResultList())
                            {
                            out.append("\n    ");

                            final Field[] fields = object.getClass().getDeclaredFields();
                            Arrays.sort(fields, SORT_BY_FIELD_NAME);

                            boolean first = true;
                            for (final Field field : fields)
                                {
                                if (first)
                                    first = false;
                                else
                                    out.append(", ");
                                field.setAccessible(true);
                                final String name = field.getName();
                                try
                                    {
                                    Object value = field.get(object);
                                    final Class valueClass = value == null ? null : value.getClass();
                                    // Strings, primitives, wrappers and nulls print as they are.
                                    // Any other value is replaced by its id, so a DBAccount row
                                    // shows trees as a list such as [3, 4] rather than whole
                                    // entities.
                                    if (value != null && valueClass != String.class && !ClassUtils.isPrimitiveOrWrapper(valueClass))
                                        {
                                        if (Collection.class.isAssignableFrom(valueClass))
                                            {
                                            final List list = new LinkedList();

                                            for (final Object child : (Collection) value)
                                                list.add(getId(child));

                                            value = list;
                                            }
                                        else
                                            {
                                            value = getId(value);
                                            }
                                        }

                                    out.append(name).append("=").append(value);
                                    }
                                catch (final Exception e)
                                    {
                                    // A value whose class has no public getId, or any other
                                    // reflection failure, prints as <error> for that field, and
                                    // the dump continues.
                                    LOGGER.debug("dump caught object=" + object + " field=" + field + " exception=" + e);
                                    out.append(name).append("=<error>");
                                    }
                                }
                            }
                        }

                    LOGGER.debug(out.toString());
                    }
                finally
                    {
                    // Runs in finally, so the read transaction is committed even after a failed
                    // query, as long as it is still active.
                    if (t.isActive())
                        t.commit();
                    }
                }
            finally
                {
                em.close();
                }
            }
        finally
            {
            f.close();
            }
        }

    /**
     * Calls the object's public no-argument getId through reflection and returns the result, or
     * null for a null object. An object without such a method throws NoSuchMethodException.
     */
    public static synchronized Object getId(final Object object) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
        {
        if (object == null)
            return null;

        final Class c = object.getClass();
        final Method m = c.getMethod("getId");

        return m.invoke(object);
        }

    }
