package provider

import com.fasterxml.jackson.core.type.TypeReference

import vo.config.ConnectionVO

// connections 변환 TypeReference 전용 클래스
internal class ConnectionListTypeReference : TypeReference<List<ConnectionVO>>()
