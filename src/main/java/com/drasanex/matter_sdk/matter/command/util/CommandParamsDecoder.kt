/*
 * Turns loosely typed command arguments, such as values parsed from JSON, into values of the types
 * that each parameter's CommandParameterInfo declares, using GsonTools.fromJson. It also holds a
 * lookup for a public cluster method by name and a helper that coerces numbers to primitive long.
 */
package com.drasanex.matter_sdk.matter.command.util

import chip.clusterinfo.CommandParameterInfo
import chip.devicecontroller.ChipClusters
import com.drasanex.matter_sdk.utils.gson.GsonTools
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Type

object CommandParamsDecoder {

    /**
     * Only a primitive long target is converted, so a Double 5.0 becomes 5L; every other type is
     * returned unchanged.
     */
    private fun convertPrimitiveValueByType(type: Type, originalParamValue: Any?): Any? {
        return when(type){
            Long::class.javaPrimitiveType->{
                (originalParamValue as Number).toLong()
            }
            else->{
                originalParamValue
            }
        }
    }

    private fun getMethodByName(
        clusterClass: Class<ChipClusters.BaseChipCluster>,
        methodName: String
    ): Method {
        var targetMethod: Method? = null
        for (method in clusterClass.methods) {
            if (Modifier.isPublic(method.modifiers) && method.name == methodName) {
                // Because the test is <=, on a tie the method that comes later in reflection order
                // replaces the earlier one.
                if (targetMethod == null ||
                    method.parameterTypes.size <= targetMethod.parameterTypes.size
                ) {
                    targetMethod = method
                }
            }
        }
        if (targetMethod == null) {
            throw NoSuchMethodException()
        }
        return targetMethod
    }

    fun convert(originalParams:Map<String,Any?>?,commandParameters: Map<String, CommandParameterInfo>):Map<String,Any?>?{

        // Null or empty input gives null, not an empty map.
        if (originalParams.isNullOrEmpty()){
            return null
        }
        val commandParamsMap = mutableMapOf<String,Any?>()
        originalParams.entries.forEach { entry->
            val commandParamInfo = commandParameters[entry.key]?:throw IllegalArgumentException()
            val convertResult = GsonTools.fromJson(entry.value,commandParamInfo.type)
            commandParamsMap[entry.key] = convertResult
        }
        return commandParamsMap
    }
}
