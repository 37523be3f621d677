/*
 * Aggregates values per key in a concurrent map, capping the number of distinct keys at
 * maxRowCount and folding any further keys into one shared default value stored under
 * defaultKey(). Callers fetch or create a key's mutable value through getValue and update it in
 * place; harvest later turns each entry into a row via constructItemRow without clearing the map.
 * The value class comes from the subclass's generic arguments or an overridden getValueType, and
 * it needs an accessible no-argument constructor because every value is made with newInstance. An
 * atomic counter tracks keyed slots separately from the map size.
 */
package com.netease.sentry.javaagent.collector.api;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.exception.CollectorRuntimeException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractPrimaryKeyValueAggregator<KEY, V> extends AbstractAggregator {
    private static Logger logger = CollectorLogFactory.getLogger(AbstractPrimaryKeyValueAggregator.class);
    /**
     * Resolved once in the constructor; it stays null when the generic argument cannot be found,
     * and then getValueType must supply the class.
     */
    Class<V> clazz;
    protected volatile ConcurrentMap<KEY, V> valueStats;
    public static final String DEFAULT_KEY = "default_key_sys";
    /**
     * Number of keyed slots handed out; the default value never takes one, so size() can be one
     * more than this.
     */
    private AtomicLong count = new AtomicLong(0);
    /**
     * Holds the single overflow value, so all concurrent misses past the limit record into the
     * same instance.
     */
    private AtomicReference<V> defaultValueRef = new AtomicReference<V>();

    public AbstractPrimaryKeyValueAggregator() {
        this(16);
    }

    /**
     * The value type is resolved here, before any subclass
     * constructor runs, so an overridden getValueType() must not rely on subclass instance fields.
     */
    public AbstractPrimaryKeyValueAggregator(int initialCapacity) {
        valueStats = new ConcurrentHashMap<KEY, V>(initialCapacity);
        try {
            // A reflection failure is only logged here; the null check below then decides whether
            // construction fails.
            clazz = findDefaultTypeClass();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            e.printStackTrace();
        }
        if (getValueType() == null) {
            throw new CollectorRuntimeException("class type is null ,please overwrite getValueType() or set super generics type ");
        }
    }

    public String toString() {
        return this.getModelName();
    }

    @Override
    public List<Map<String, Object>> harvest() {
        // Null rather than an empty list means there is nothing to report; Collector.harvest skips
        // both.
        if (valueStats.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> detailList = new ArrayList<Map<String, Object>>();
        for (Map.Entry<KEY, V> entry : valueStats.entrySet()) {
            Map<String, Object> row = constructItemRow(entry.getKey(), entry.getValue());
            if (row != null) {
                detailList.add(row);
            }
        }
        return detailList;
    }

    /**
     * 构造数据项，可以在这里过滤部分数据
     */
    protected abstract Map<String, Object> constructItemRow(KEY key, V value);

    /**
     * 获取值（如：Long或JSon）的类型，重写此方法或者在泛型中设置此泛型的类型
     */
    protected Class<V> getValueType() {
        return clazz;
    }

    /**
     * 获取Map默认key
     */
    protected abstract KEY defaultKey();

    /**
     * 获取或新增一个值
     */
    protected V getValue(KEY key) {
        // Existing keys, including the default key, return here without touching the counter or
        // the full flag.
        V v = valueStats.get(key);
        if (v != null) {
            return v;
        }
        // This pre-check takes no lock and can pass for several threads at once; the CAS loop
        // below is what enforces the cap. This class never clears isFull, so once it is set every
        // new key goes to the default value until setFull(false) is called.
        if (!isFull && count.get()<=maxRowCount) {
			long taken = -1;

            //该处通过CAS修改count
            do {
                // Example: with maxRowCount 2 and count 1, one thread moves count from 1 to 2 and
                // creates its value; a second thread then reads 2, sees 2 >= 2 and gets the
                // default value.
                taken = count.get();
                // With maxRowCount slots taken, the new key is folded into the shared default value
                // instead.
                if (taken >= maxRowCount) {
                    return getDefaultValue();
                }
            } while (!count.compareAndSet(taken, taken + 1));
            v = createValueInstance();
            // Of callers that miss the same new key at once, the first to put it wins; the others
            // hand their slot back and record into the winner's value.
            V old = valueStats.putIfAbsent(key, v);
            if (old != null) {
                count.decrementAndGet();
                return old;
            }
            return v;
        } else {
            // Reached when isFull is already set, or when count exceeds maxRowCount, e.g. after
            // setMaxRowCount lowered the cap below the number of slots already taken.
            setFull(true);
            return getDefaultValue();
        }
    }

    private V getDefaultValue() {
        V v = defaultValueRef.get();
        if (null == v) {
            // Only one created instance wins the CAS; a losing thread's instance is discarded and
            // it rereads the winner.
            defaultValueRef.compareAndSet(null, createValueInstance());
            v = defaultValueRef.get();
            // Storing the value lets harvest report overflow under defaultKey(); putIfAbsent
            // leaves any entry already under that key.
            valueStats.putIfAbsent(defaultKey(), v);
        }
        return v;
    }

    private V createValueInstance() {
        Class<V> valueType = getValueType();
        if (valueType == null) {
            throw new NullPointerException("class type is null ,please overwrite getValueType() or set super generics type ");
        }
        try {
            return valueType.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("must have a default construct method!", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException!", e);
        }
    }

    public boolean isCollectAfterFull() {
        // 默认不处理
        return false;
    }

    /**
     * Only an actual removal of a keyed value frees a slot for getValue. The default value takes
     * no slot; removing it lets the next key past the limit put a new one.
     */
    protected void removeValue(KEY key) {
        V vlaue = valueStats.remove(key);
        // The CAS succeeds only when the removed value is the current default, which clears the
        // reference so getDefaultValue makes a new one; any other removed value gives its slot
        // back.
        if (vlaue != null && !defaultValueRef.compareAndSet(vlaue, null)) {
            count.decrementAndGet();
        }
    }

    public int size() {
        return valueStats.size();
    }

    /*
     * 寻找泛型 <T>的实际类型或者T的实际类型
     */
    Class<V> findDefaultTypeClass() {
        // Collects the runtime class and every superclass, most derived first, so an index gives
        // the inheritance distance from the runtime class.
        Class current = getClass();
        ArrayList<Class> queue = new ArrayList<Class>();
        while (current != null) {
            queue.add(current);
            current = current.getSuperclass();
        }
        int i = queue.indexOf(AbstractPrimaryKeyValueAggregator.class);
        // Index 0 means the runtime class is this class itself, and -1 means this class is not in
        // the chain; neither case has a type argument to read.
        if (i == 0 || i == -1) {
            return null;
        }
        if (i == 1) {
            Type t = queue.get(i - 1).getGenericSuperclass();
            if (t instanceof ParameterizedType) {
                // Argument 1 of AbstractPrimaryKeyValueAggregator<KEY, V> is V, so a class
                // declared with extends AbstractPrimaryKeyValueAggregator<String, AtomicLong>
                // yields AtomicLong.
                Type type = ((ParameterizedType) t).getActualTypeArguments()[1];
                return getType(type);
            }
            return null;
        } else if (i >= 2) {
            // For a class X declared with extends SinglePrimaryKeyAggregator<AtomicLong>, i is 2:
            // SinglePrimaryKeyAggregator passes its own T as V, so findActualClass follows T down
            // to X's argument.
            return findActualClass(queue, i, 1);
        }
        return null;
    }

    private Class findActualClass(ArrayList<Class> queue, int queueIndex, int typeIndex) {
        if (!queue.isEmpty() && queueIndex != 0) {
            // Reads the type arguments that the next more derived class passes to
            // queue[queueIndex]; a concrete argument ends the search.
            Type fatherGenericSuperclass = queue.get(queueIndex - 1).getGenericSuperclass();
            if (fatherGenericSuperclass instanceof ParameterizedType) {
                Type actualTypeArgument = ((ParameterizedType) fatherGenericSuperclass).getActualTypeArguments()[typeIndex];
                if (!(actualTypeArgument instanceof TypeVariable)) {
                    return getType(actualTypeArgument);
                }
                // A type variable is matched by name against the deriving class's own parameters,
                // and the search moves one level down using that parameter's position; if nothing
                // matches, or the superclass is not parameterized, the result is null.
                TypeVariable[] typeParameters = queue.get(queueIndex - 1).getTypeParameters();
                for (int j = 0; j < typeParameters.length; j++) {
                    if (typeParameters[j].getName().equals(((TypeVariable) actualTypeArgument).getName())) {
                        return findActualClass(queue, queueIndex - 1, j);
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * A parameterized argument such as List<String> gives its raw class List; wildcards, arrays
     * and type variables give null.
     */
    private Class<V> getType(Type type) {
        if (type instanceof Class) {
            return (Class) type;
        } else if (type instanceof ParameterizedType) {
            return (Class) ((ParameterizedType) type).getRawType();
        }
        return null;
    }
}
