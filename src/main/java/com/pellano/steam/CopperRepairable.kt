package com.pellano.steam

/**
 * Lo implementan los BlockEntities que se pueden reparar con cobre.
 */
interface CopperRepairable {
    /**
     * Intenta reparar el bloque con cobre. Devuelve `true` solo si hubo
     * reparación real.
     */
    fun repairWithCopper(): Boolean
}
