package com.bridenia.tanzania.utils.datastore

/** The type id that leads every encrypted record. */
enum class EncryptedType(val id: Int) {
    STRING(0),
    STRING_SET(1),
    INT(2),
    LONG(3),
    FLOAT(4),
    DOUBLE(5),
    BOOLEAN(6);

    companion object {
        fun fromId(id: Int): EncryptedType? = values().firstOrNull { it.id == id }
    }
}
