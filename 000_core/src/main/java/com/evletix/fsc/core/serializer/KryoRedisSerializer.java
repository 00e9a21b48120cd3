/*
 * Converts arbitrary objects to and from Kryo bytes for Redis values, writing the class with each
 * object so no class registration is needed. Each thread gets its own Kryo from a ThreadLocal,
 * because a Kryo instance is not thread-safe. Before each use, that instance's class loader is set
 * to the calling thread's context loader. Null serializes to an empty array, and an empty or null
 * array deserializes to null.
 */
package com.evletix.fsc.core.serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * 基于Kryo的Redis值序列化器，无需注册类
 */
public class KryoRedisSerializer implements TpRedisSerializer<Object> {

    private static final ThreadLocal<Kryo> KRYOS = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        // Reference tracking lets shared and cyclic object graphs round-trip instead of being
        // duplicated or recursing without end.
        kryo.setReferences(true);
        // Tries a no-arg constructor first and falls back to Objenesis, so classes without one can
        // still be read back.
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    });

    @Override
    public byte[] serialize(Object value) throws SerializationException {
        if (value == null) {
            return new byte[0];
        }
        // Starts with a 256-byte buffer; a maximum of -1 lets it grow without limit.
        try (Output output = new Output(256, -1)) {
            Kryo kryo = kryo();
            kryo.writeClassAndObject(output, value);
            return output.toBytes();
        } catch (RuntimeException e) {
            throw new SerializationException("Kryo serialize fail: " + value.getClass().getName(), e);
        }
    }

    @Override
    public Object deserialize(byte[] bytes) throws SerializationException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (Input input = new Input(bytes)) {
            return kryo().readClassAndObject(input);
        } catch (RuntimeException e) {
            throw new SerializationException("Kryo deserialize fail", e);
        }
    }

    private Kryo kryo() {
        Kryo kryo = KRYOS.get();
        // Reset on every call, so class lookups use the current caller's context loader rather
        // than the one present when the thread's Kryo was created.
        kryo.setClassLoader(Thread.currentThread().getContextClassLoader());
        return kryo;
    }
}
