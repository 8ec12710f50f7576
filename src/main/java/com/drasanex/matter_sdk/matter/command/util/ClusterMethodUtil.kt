package com.drasanex.matter_sdk.matter.command.util

import chip.devicecontroller.ChipClusters
import java.lang.reflect.Method
import java.lang.reflect.Modifier

object ClusterMethodUtil {

    /**
     * Returns the public method with the given name that has the fewest parameters
     * (the last one found wins on a tie).
     */
    fun getMethodByName(
        clusterClass: Class<ChipClusters.BaseChipCluster>,
        methodName: String
    ): Method {
        var targetMethod: Method? = null
        for (method in clusterClass.methods) {
            if (Modifier.isPublic(method.modifiers) && method.name == methodName) {
                // Using <= lets a later method of equal arity replace an earlier one.
                // Class.methods has no guaranteed order, so which overload wins a tie is not
                // fixed.
                if (targetMethod == null ||
                    method.parameterTypes.size <= targetMethod.parameterTypes.size
                ) {
                    targetMethod = method
                }
            }
        }
        // No message is attached when no method has that name.
        if (targetMethod == null) {
            throw NoSuchMethodException()
        }
        return targetMethod
    }

}
