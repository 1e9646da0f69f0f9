/*
 * Holds the module's fixed values in one object: resource file names, a default timeout, a header
 * key name, and enums that pair each entry with a string. No member keeps state or runs logic;
 * each is a compile-time constant or an enum entry whose text is read through value or msg.
 */
package constants

object Constants {
    /**
     * Each error carries a readable message in msg, separate from the enum name.
     */
    enum class ERROR(val msg: String) {
        CONFIG_FILE_NOT_FOUND("Configuration file does not exist"),
        FAILED_GET_CONNECTION("Failed to get connection"),
        FAILED_GET_OPTIONS("Failed to get options"),
        FAILED_CLOSE_CONNECTION("Failed to close connection"),
        NOT_FOUND_QUERY("Query does not exist"),
        FAILED_CMDB_SAVE("Failed to CMDB save"),
        FAILED_API_DOCUMENT("Failed to Api Document Call")
    }

    enum class ConnectionType(val value: String) {
        ITSM("itsm"),
        EMS("ems")
    }

    /**
     * These are bare file names; where the files are looked up is decided by the code that loads
     * them.
     */
    const val CONFIG_FILE = "configuration.yml"
    const val MAPPING_FILE = "mappingJson.json"
    const val QUERY_FILE = "zeniusQuery.xml"
    const val CINO_LENGTH: Int = 6
    const val DEFAULT_TIMEOUTSEC: Int = 10

    const val API_TOKEN_KEY = "Authorization"

    /**
     * The value strings do not always mirror the entry names: GET_CMDB_CI_HISTORY maps to
     * getCmdbCIHistoryInCIIds, so search by the value string, not the entry name, when tracing a
     * query.
     */
    enum class QueryId(val value: String) {
        DELETE_CMDB_CI_DATA ("deleteCmdbCIData"),
        DELETE_CMDB_CI_GROUP_LIST_DATA ("deleteCmdbCIGroupListData"),
        GET_CMDB_CI_DATA_HISTORY ("getCmdbCIDataHistory"),
        GET_CMDB_CI_GROUP_LIST_DATA_HISTORY ("getCmdbCIGroupListDataHistory"),
        GET_CMDB_CI_HISTORY ("getCmdbCIHistoryInCIIds"),
        GET_EXISTS_CMDB_CI_DATA_LIST ("getExistsCmdbCIDataList"),
        GET_EXISTS_CMDB_CI_GROUP_LIST_DATA_LIST ("getExistsCmdbCIGroupListDataList"),
        GET_LAST_CI_NO_TO_SERVICE ("getLastCINoToService"),
        INSERT_CI ("insertCI"),
        INSERT_CI_DATA ("insertCIData"),
        INSERT_CI_GROUP_LIST_DATA ("insertCIGroupListData"),
        INSERT_CI_HISTORY ("insertCIHistory"),
        INSERT_CI_DATA_HISTORY ("insertCIDataHistory"),
        INSERT_CI_GROUP_LIST_DATA_HISTORY ("insertCIGroupListDataHistory"),
        UPDATE_CI ("updateCI"),
    }

    /**
     * Covers three record kinds (CI, CI data and group-list data), each with create, update and
     * history.
     */
    enum class SaveType(val value: String) {
        CI_CREATE ("ci_create"),
        CI_UPDATE ("ci_update"),
        CI_HISTORY ("ci_history"),
        CI_DATA_CREATE ("ci_data_create"),
        CI_DATA_UPDATE ("ci_data_update"),
        CI_DATA_HISTORY ("ci_data_history"),
        CI_GROUP_LIST_DATA_CREATE ("ci_group_list_data_create"),
        CI_GROUP_LIST_DATA_UPDATE ("ci_group_list_data_update"),
        CI_GROUP_LIST_DATA_HISTORY ("ci_group_list_data_history"),
    }

    enum class Encryptor(val value: String){
        ALGORITHM("PBEWithMD5AndDES"),
        KEY("<ENCRYPTOR_KEY_PLACEHOLDER>")
    }

    enum class ActionType(val value: String){
        REGISTER ("register"),
        MODIFY ("modify"),
    }

    enum class CIStatus(val value: String){
        USE ("use"),
    }

    /**
     * Shares the text group-list with ComponentType.GROUP_LIST, so comparing value strings alone
     * cannot tell the two apart.
     */
    enum class AttributeType(val value: String){
        GROUP_LIST ("group-list"),
    }

    enum class Target(val value: String){
        CMDB ("cmdb"),
        DOCUMENT ("document"),
    }

    enum class DocumentUnit(val value: String){
        PROCESSING ("processing"),
        SERVICE ("service"),
        CI ("ci")
    }

    enum class ComponentType(val value: String){
        GROUP_LIST ("group-list"),
        CUSTOM_CODE ("custom-code")
    }

    enum class ReservedWord(val value: String){
        /**
         * Stored as the literal text now(); nothing here evaluates it to a time.
         */
        NOW ("now()")
    }
}
