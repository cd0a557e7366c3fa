/*
 * Reads a rotational speed for the block entity at a position and returns 0 when there is nothing
 * to read. Create's KineticBlockEntity is read directly. Any other block entity class is searched
 * by reflection for a no-argument getSpeed method, or failing that a speed field, and the result
 * is cached per class in a concurrent map.
 */
package com.pellano.integration

import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level

object CreateKinetics {
    fun readSpeed(level: Level, pos: BlockPos): Float {
        val blockEntity = level.getBlockEntity(pos) ?: return 0.0f

        if (blockEntity is KineticBlockEntity) {
            return blockEntity.speed
        }

        // The accessor is cached even when the search found nothing, so a class is searched once
        // and then always reads 0.
        val accessor = accessors.computeIfAbsent(blockEntity.javaClass) { findAccessor(it) }
        return accessor.read(blockEntity)
    }

    /**
     * findAccessor fills in at most one of method and field, and leaves both null when nothing
     * matched.
     */
    private data class SpeedAccessor(
        val method: Method? = null,
        val field: Field? = null,
    ) {
        fun read(target: Any): Float {
            // If the method returns null, the field is tried next and then 0 is used.
            val raw = method?.invoke(target) ?: field?.get(target) ?: return 0.0f
            // A non-numeric value reads as 0, and a Double or Int is converted to Float.
            return (raw as? Number)?.toFloat() ?: 0.0f
        }
    }

    private val accessors = ConcurrentHashMap<Class<*>, SpeedAccessor>()

    private fun findAccessor(type: Class<*>): SpeedAccessor {
        findNoArgMethod(type, "getSpeed")?.let {
            return SpeedAccessor(method = it)
        }

        findField(type, "speed")?.let {
            return SpeedAccessor(field = it)
        }

        return SpeedAccessor()
    }

    /**
     * Walks from the class up through its superclasses, so a private method declared on a parent
     * is found; the nearest declaring class wins, and interfaces are not searched.
     */
    private fun findNoArgMethod(type: Class<*>, name: String): Method? {
        var current: Class<*>? = type
        while (current != null) {
            val method = current.declaredMethods.firstOrNull { it.name == name && it.parameterCount == 0 }
            if (method != null) {
                method.isAccessible = true
                return method
            }
            current = current.superclass
        }
        return null
    }

    /**
     * Uses the same superclass walk as findNoArgMethod, matching fields by name only.
     */
    private fun findField(type: Class<*>, name: String): Field? {
        var current: Class<*>? = type
        while (current != null) {
            val field = current.declaredFields.firstOrNull { it.name == name }
            if (field != null) {
                field.isAccessible = true
                return field
            }
            current = current.superclass
        }
        return null
    }
}
