package provider

import com.fasterxml.jackson.core.type.TypeReference

import java.util.LinkedHashMap

// yml 파일 Map 변환 TypeReference 전용 클래스
internal class YmlMapTypeReference : TypeReference<LinkedHashMap<String, Any>>()
