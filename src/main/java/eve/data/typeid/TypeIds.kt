/*
 * Recognizes defender launchers by comparing the module's group with the configured group id.
 */
package eve.data.typeid

import eve.data.EveData
import eve.data.ModuleType

fun isDefenderMissileLauncher(eveData: EveData, moduleType: ModuleType) =
    moduleType.groupId == eveData.defenderLauncherGroupId
